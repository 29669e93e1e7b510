/*
 * MD5 digest of a string as lowercase hex; calc must run before toString, which otherwise gives
 * "".
 */
import java.security.MessageDigest;

/**
 *MD5 digest of a string, as APOP needs it
 */
public class md5 {
  private String text;
  private byte[] digest=new byte[0];

  public md5(String text) {
    this.text=text;
  }

  public void calc() {
    try {
      digest=MessageDigest.getInstance("MD5").digest(text.getBytes());
    } catch (Exception e) { }
  }

  public String toString() {
    StringBuffer hex=new StringBuffer();
    // OR-ing 0x100 then dropping the first digit keeps leading zeros: byte 0x0a gives "10a", then
    // "0a".
    for (int n=0; n<digest.length; n++) hex.append(Integer.toHexString((digest[n]&0xff)|0x100).substring(1));
    return hex.toString();
  }
}
