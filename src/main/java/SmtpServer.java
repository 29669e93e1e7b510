/*
 * Runs the SMTP side of the server: each accepted socket is answered in runServer, which reads
 * command lines, keeps the sender and up to 30 recipients, and on DATA reads the message up to a
 * lone dot. It puts a Received line in front of the message and handles each recipient. A local
 * recipient either gets the message stored through Letters or gets the user's extension class run
 * by reflection. Any other recipient gets a Forwarder aimed at the configured outgoing server. The
 * constructor sets port 25 and the config from the log before calling startServer.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

public class SmtpServer extends Server {
	/**
	 * Static, so a change through setMaxMailServers applies to every instance; runServer compares
	 * it against all live JVM threads, not only mail connections.
	 */
	static int maxMailServers = 10;	
	Config config;
		
	int getMaxMailServers() { return maxMailServers; }
	
	void setMaxMailServers(int i) {
		maxMailServers = i;
		log.write(serverName + ": New maximum # mail servers: " + i);
	}
	
	/**
	 * Loads the class named in the user's extension field, requires it to implement Extension,
	 * builds it with a constructor taking the log, and runs it; any exception, including a missing
	 * class or a failure inside execute, yields false.
	 */
	boolean runExtension(User currentUser, String messageData, String sender) {
		boolean success = false;
		try {
			Extension tempext;			
			Class[] class_parms = new Class[1];
			// getConstructor matches parameter types exactly, so the extension needs a public
			// constructor declared with the log's runtime class.
			class_parms[0] = log.getClass();			
			Class extClass = Class.forName(currentUser.extension, false, SmtpServer.class.getClassLoader());
			if (Extension.class.isAssignableFrom(extClass)) {
				tempext = (Extension)extClass.
				getConstructor(class_parms).newInstance(log);
				tempext.execute(log,thisDomain,currentUser.extension,sender,messageData,currentUser.parameter);				
				success = true;
			}
		}
		catch (Exception e) { }
		return(success);
	}
	
	public void runServer(Socket s) throws IOException, SocketException {
		int numRcpt = 0;
		int maxRcpt = 30;
		// Fixed capacity; the rcpt branch answers 452 once numRcpt reaches maxRcpt.
		String[] rcpt = new String[maxRcpt];
		String sender = "nobody";
		String header = " - " + config.versionString + " " + config.homepageString + cr;
		Letters letters = Letters.getLetters();
		BufferedReader inStream = new BufferedReader(new InputStreamReader(s.getInputStream()));
		PrintWriter outputStream = new PrintWriter(new OutputStreamWriter(s.getOutputStream()),true);
		boolean running = true;
		s.setSoTimeout(socketTimeout);
		String client = s.getInetAddress().toString();
		String localIp = InetAddress.getLocalHost().toString();

		// Built once per connection and inserted at the front of every message sent on it.
		StringBuffer messagePrepend = new StringBuffer("Received: from " + localIp + header);
			
		if (Server.monitorConnect) log.write(serverName + ": " + client + " connected");
		else { debugLog(serverName + ": " + client); debugLog(serverName + ": " +localIp); }				
		// With the default of 10, an eleventh live thread gets 421 and the loop is skipped, so the
		// connection ends without reading commands.
		if (Thread.activeCount() <= maxMailServers) sendAndDebug(outputStream,"220 Welcome!"); 
		else {
			sendAndDebug(outputStream,"421 Too many connections - try later.");			
			log.write(serverName + ": " + client + " too many connections");
			running = false; 
		}					
		while (running) {
			String inData = inStream.readLine();
			// An empty line stops the loop after this pass; its empty command matches no branch
			// and the final check skips it, so no reply is sent.
			if (inData.length() == 0) running = false;				
			String command = StringTools.firstWord(inData).toLowerCase();
			// Lowercased, so the stored sender address is lowercase.
			String args = StringTools.notFirstWord(inData).toLowerCase();
			String oktext = "250 ok: " + inData;
			if (command.equals("helo") || command.equals("noop")) sendAndDebug(outputStream,oktext);
			else if (command.equals("rset")) { 
				sendAndDebug(outputStream,oktext);
				// Clears recipients only; the sender from an earlier MAIL stays.
				numRcpt = 0;
			}
			else if (command.equals("quit")) {
				sendAndDebug(outputStream,"221 ok, later dude: " + inData); 
				running = false;				
			}
			else if (command.equals("mail")) {
				sendAndDebug(outputStream,oktext);
				sender = smtp.wholeUser(args);
			}
			else if (command.equals("rcpt")) {
				if (numRcpt < maxRcpt) {
					sendAndDebug(outputStream,oktext);
					rcpt[numRcpt] = smtp.wholeUser(inData);
					++numRcpt;
				}					
				else sendAndDebug(outputStream,"452 Too many recipients");
			}
			else if (command.equals("data")) {					
				sendAndDebug(outputStream,"354 Enter your mail."); 
				boolean dataMode = true;
				StringBuffer message = new StringBuffer();
				while (dataMode) {
					String data = inStream.readLine();
					// Dot-unstuffing: a lone "." ends the message, and a line such as "..x" is
					// stored as ".x".
					if (data.equals(".")) dataMode=false;
					else message.append((data.startsWith(".") ? data.substring(1) : data) + cr);										
				}
				sendAndDebug(outputStream,oktext);
				message.insert(0,messagePrepend.toString());
				for (int r = 0; r < numRcpt; ++r) {
					boolean local = false;
					String localRcpt = smtp.user(rcpt[r]);
					String domainRcpt = smtp.domain(rcpt[r]);
					// Local when this domain starts with the recipient's domain, ignoring case;
					// localRcpt is then only the user part.
					if (thisDomain.toLowerCase().startsWith(domainRcpt.toLowerCase())) local = true;						
					// n commas mean n+1 items, so the loop runs to findCommas inclusive; a match
					// also marks the recipient local but keeps the whole address as localRcpt.
					for (int i = 0; i <= StringTools.findCommas(config.ServedDomains); ++i) {										
						String currentDomain = StringTools.commaParser(config.ServedDomains,i).toLowerCase();
						if (domainRcpt.toLowerCase().equals(currentDomain)
						&& (!config.ServedDomains.equals(log.getNullProperty()))) {
							// only counts when served domains are configured
							local = true; localRcpt = rcpt[r]; break;
						}
					} 
					if (local) {
						User currentUser = log.getUser(localRcpt);						
						// "." means no extension, so the message goes to the mailbox and Letters
						// is saved after each recipient.
						if (currentUser.extension.equals(User.invalidExtension)) {
							Letters.add(localRcpt, ".", message.toString());
							Letters.save();
							debugLog("Delivered to:" + localRcpt);						
						} 
						else {
							if (runExtension(currentUser,message.toString(),sender)) debugLog("Executed extension: " + currentUser.extension);
							else log.write(serverName + ": Could not run extension " + currentUser.extension + " for " + localRcpt);
						}						
					} 
					else {
						debugLog(serverName + ": Forwarding to " + config.OutgoingServer);
						// A new Forwarder per non-local recipient, given the outgoing server,
						// recipient, sender and full message; the reference is not kept.
						new Forwarder(config.OutgoingServer,rcpt[r],sender,message.toString(),
                            log,"Outbound to " + domainRcpt, letters, true);
					}
				}
				// Resets recipients so the next transaction starts empty; the sender is kept.
				numRcpt = 0;
			}
			// otherwise, command is unknown 
			else if (!StringTools.firstWord(inData).equals("")) {
				debugLog(serverName + ": !" + client + ": " + inData);		
				sendAndDebug(outputStream,"502 Command not implemented");
			}
		}
	}
		
	/**
	 * Sets the port, name and config before startServer, which is called last.
	 */
	public SmtpServer(dixie log) {
		this.log = log;
		port = 25;
		serverName = "Smtp";
		config = log.configuration;
		startServer();
	}
}
