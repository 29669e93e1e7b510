/**
 * Holds one account or extension entry; "." in password, extension or parameter marks that value
 * as unset and is the default.
 */
class User {
	
	public User() {}

	public String userName          = "";
	
	public String parameter         = invalidParameter;
	
	public String extension         = invalidExtension;
	
	public String password          = invalidPassword;

	public static final String invalidPassword    = ".";

	public static final String invalidExtension   = ".";

	public static final String invalidParameter   = ".";		
}
