/*
 * Answers each HTTP connection. runServer reads request lines up to the blank line and keeps the
 * target of the GET line. It then sends a fixed 200 header and hands the request to WWWMail,
 * WWWAdmin or WWWStatus by path prefix, or serves it as a static file. Static files are entries of
 * the data.zip archive, scanned from the start on every request. A name that is not found falls
 * back to the main page.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class WWWServer extends Server{
static final String serverType="DixieMail";
static final String zipFileName="data.zip";
static final String thisHost="127.0.0.1";

//Initial Pages
static final String mainPage="/index.html";
static final String loginPage="/login.html";
static final String standardHeader="/stdhdr.html";
static final String standardEnding="/stdend.html";

//Command directories
static final String mailHome="/mail";
static final String adminHome="/admin";
static final String statusHome="/status";

/**
 * When the local name cannot be resolved, the loopback address text is returned instead; callers
 * use the result as the mail domain and SMTP host.
 */
public String getHostName(){
String hostName;
try{
hostName=InetAddress.getLocalHost().getHostName();
}catch(UnknownHostException uhe){
hostName=thisHost;
}
return hostName;
}//getHostName

//send string to socket
void transmit(
OutputStream socket_output_stream,
String message) throws IOException{

socket_output_stream.write(
message.getBytes(),0,message.length());
}//transmit

//locate file starting at begining of zip file
//or until found
void zipLocateFile(ZipInputStream zipIS,String whatFile) throws FileNotFoundException{
try{
ZipEntry fileFound=zipIS.getNextEntry();
// Matching ignores case and adds the leading slash the request path has, so /Index.html matches
// entry index.html. Running past the last entry gives a null entry whose getName throws, and the
// catch turns that into FileNotFoundException. On a match, the stream is left at the start of that
// entry's data.
while((whatFile.toLowerCase()).compareTo("/"+fileFound.getName().toLowerCase())!=0){
zipIS.closeEntry();
fileFound=zipIS.getNextEntry();
}//while
}catch(Exception e){
throw new FileNotFoundException();
}//catch
}//zipLocateFile

void sendHeader(OutputStream socket_output_stream) throws IOException{
// Sent before any handler runs, so handlers write only the page body; the empty line ends the
// headers.
transmit(socket_output_stream,"HTTP/1.0 200 OK\n");
transmit(socket_output_stream,"Server: "+serverType
+"\n");
transmit(socket_output_stream,"\n");
}//send header

//send a file from the zip file
void sendZipFile(OutputStream socket_output_stream,String whatFile) throws FileNotFoundException{
int count=8000;
int byteCounter=0;
File file = new File(zipFileName);
FileInputStream fileInputStream = new FileInputStream(file);
ZipInputStream zipInputStream = new ZipInputStream(fileInputStream);
try{
zipLocateFile(zipInputStream,whatFile);
byte [] ba=new byte[count];
int bytesRead=0;
// Copies up to 8000 bytes at a time until read returns -1 at the end of the current entry.
do{
bytesRead=zipInputStream.read(ba,0,count);
if(bytesRead!=-1){
socket_output_stream.write(ba,0,bytesRead);
byteCounter+=bytesRead;
}//if
}while(bytesRead!=-1);
fileInputStream.close();
zipInputStream.closeEntry();
zipInputStream.close();
}catch(Exception e){
// Any failure, a missing entry included, closes the file and is reported as FileNotFoundException
// so sendFile can fall back.
try{fileInputStream.close();}catch(IOException ioe){}
throw new FileNotFoundException();
}//catch
}//sendZipFile

//send a file given filename
void sendFile(OutputStream socket_output_stream,String whatFile){
try{
sendZipFile(socket_output_stream,whatFile);
}catch(Exception e){
// A page that cannot be sent is answered with the main page; if that fails too, nothing more is
// written.
try{
sendZipFile(socket_output_stream,mainPage);
}catch(FileNotFoundException fnf){
}
}
}//sendFile

public void runServer(Socket client) throws IOException,SocketException{
String packet="";
String sg;
//Create streams to communicate over the socket
BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
PrintWriter msocket = new PrintWriter(new OutputStreamWriter(client.getOutputStream()), true);
OutputStream osocket=client.getOutputStream();
//setup timeout property
client.setSoTimeout(socketTimeout);
if(monitorConnect) {
 log.write(serverName+": "+client.getInetAddress().toString()+" connected");
}//if
//read input until blank line
do{
 //get socket data
  sg=in.readLine();
  // A connection closed before the blank line ends the request with no reply.
  if(sg==null) return;
  //if starts with 'GET'...
  if(sg.startsWith("GET")){
  // Only a GET line sets packet. For other requests it stays empty, which no "/"-prefixed entry
  // name can match, so the main page is served.
  packet=StringTools.firstWord(StringTools.notFirstWord(sg));
  }//if starts with
 if(debug) log.write(serverName+": "+sg);
 }while(sg.length()!=0);
   //get what is requested, send it
   log.write(serverName+": "+packet);
   sendHeader(osocket);
   if(packet.startsWith(WWWServer.mailHome)){
    WWWMail.handleMail(this,packet,msocket,osocket,mailHome);
   }
   else if(packet.startsWith(WWWServer.adminHome)){
    WWWAdmin.handleAdmin(this,packet,msocket,osocket,adminHome);
   }else if(packet.startsWith(WWWServer.statusHome)){
    WWWStatus.showStatus(this,packet,msocket,osocket,statusHome);
   }else{
    sendFile(osocket,packet);
   }
}//run server


public WWWServer(dixie log){
 this.log=log;
 port=80;
 serverName="WWW";
 startServer();

}//constructor

}//class
