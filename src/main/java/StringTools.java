/*
 * Static helpers used by the servers: splitting a line at its first space, indexing into
 * separator-delimited lists, loading and saving properties and text files, streaming a file byte
 * by byte, extracting and replacing substrings, and URL decoding. Most of them catch exceptions
 * and return an empty or default result instead.
 */
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.Properties;

public class StringTools {

	static String cr = "\r\n";

	/**
	 * Returns the characters before the first space, the whole text if there is none, and "" if
	 * the text starts with a space.
	 */
	static String firstWord(String text) { 
		StringBuffer temp = new StringBuffer();
		for (int i = 0; text.length() > i; ++i) {
			if (text.charAt(i) ==' ') return (temp.toString());
			temp.append(text.charAt(i));		
		}
		return temp.toString();
	}

	/**
	 * Drops the first word and the run of spaces after it; "MAIL FROM:<a>" gives "FROM:<a>".
	 */
	static String notFirstWord(String text) { 
		StringBuffer temp = new StringBuffer();
		int i = 0;
		// skip to first space
		for (; text.length() > i && text.charAt(i) != ' '; ++i);
		// skip over the space		
		for (; text.length() > i && text.charAt(i) == ' ';  ++i);
		// start appending from there
		for (; text.length() > i; ++i) temp.append(text.charAt(i));		
		return(temp.toString());
	}

	static void saveProps(Properties props, String fileName, String header) {
		try {
			File propFile = new File(fileName);
			FileOutputStream out = new FileOutputStream(propFile);
			props.save(out,header);
			out.close();
		}
		catch (FileNotFoundException e) {}		
		catch (IOException e) {}
	}

	/**
	 * Returns an empty Properties when the file is missing or unreadable.
	 */
	static Properties loadProps(String fileName) {
		Properties props = new Properties();
		try {
			File propFile = new File(fileName);
			FileInputStream in = new FileInputStream(propFile);
			props.load(in);
			in.close();
		}
		catch (FileNotFoundException e) {}		
		catch (IOException e) {}
		return(props);		
	}    

	static synchronized void saveFile(String fileName, String fileData) {
		try {
			BufferedWriter s = new BufferedWriter(new FileWriter(fileName)); 					   
			s.write(fileData,0,fileData.length());
			s.close();
		}
		catch (Exception e) { }
	}
    
	/**
	 * Appends CRLF after every line, the last included, so the result always uses CRLF endings;
	 * reading continues while the reader reports ready.
	 */
	static synchronized String getFile(String fileName) {
		StringBuffer sb = new StringBuffer();
		try {
			BufferedReader s = new BufferedReader(new FileReader(fileName));
			while (s.ready()) { 
				String temp = s.readLine(); 
				sb.append(temp + cr); 
			}
			s.close();
		}
		catch (Exception e) { }
		return(sb.toString());
	}
    
	/**
	 * Each byte becomes a char from 0 to 255 and is written through the writer's encoding; the
	 * loop stops when available() reports 0.
	 */
	static void sendBinaryFile(PrintWriter outStream, String fileName) {
		int numBytes = 0;
		char[] asDisplay = new char[1];
		try {
			BufferedInputStream inStream = 
			new BufferedInputStream(new FileInputStream(fileName));
			while (inStream.available() != 0) {
				asDisplay[0] = (char)inStream.read();
				outStream.write(asDisplay);
				++numBytes;
			}
			inStream.close();
		}
		catch (Exception e) {}
		outStream.flush();
		System.out.println("Sent " + numBytes);
	}	
	
	static int findChar(String commaList, char c) {
		int count = 0;
		for (int i = 0; i < commaList.length(); ++i) {
			if (commaList.charAt(i) == c) count++;
		}
		return count;
	}

	/**
	 * Item numbers start at 0 and each step skips past the next separator; for "/admin/login/x"
	 * with '/', item 2 is "login" and item 1 is "admin". Exceptions give "".
	 */
	static String charParser(char comma, String commaList, int item) {
		int count = 0; int start = 0; int stop = 0;
		try {
			for (count = 0; item > count; ++count) { 
				start = commaList.indexOf(comma,start) + 1; 
			}
			stop = commaList.indexOf(comma,start);
			if (stop == -1) stop = commaList.length();
			return commaList.substring(start,stop); 		
		}			
		catch (Exception e) { return ""; }
	}

	/**
	 * One fewer than the number of items in the list.
	 */
	static int findCommas(String commaList) { return findChar(commaList,','); }	

	/**
	 * Same indexing as charParser, but without the exception catch.
	 */
	static String commaParser(String commaList, int item) {
		int count = 0; int start = 0; int stop = 0;
		for (count = 0; item > count; ++count) { 
			start = commaList.indexOf(',',start) + 1; 
		}
		stop = commaList.indexOf(',',start);
		if (stop == -1) stop = commaList.length();
		return commaList.substring(start,stop); 		
	}

	/**
	 * Returns the text after the first begin up to the next end, or to the end of the text;
	 * ("user=bob&x","user=","&") gives "bob". An absent begin makes start begin.length()-1, so the
	 * check returns "".
	 */
	static String getStuffBetween(String text,String begin,String end) {
		String temp = ""; int start = 0; int stop = 0;
		try { 
			start = text.indexOf(begin) + begin.length();
			if (start >= begin.length()) {							
				stop = text.indexOf(end,start);							
				if (stop < 0) { stop = text.length(); }											
				temp = text.substring(start,stop);
			}			
		}
		catch (Exception e) { temp = ""; }
		return temp;
	}

	static String replaceAll(String text, String from, String to) {

		boolean found = true; int index = 0;

		while(found) {
			index = text.indexOf(from,index);
			if (index >= 0) {
				text = text.substring(0,index) + to + text.substring(index + from.length() , text.length());
				found = true;
				// Resumes after the inserted text so a replacement containing from is not
				// rescanned; "a"→"ab" on "aa" gives "abab".
				index = index + to.length();								
			}
			else found = false;
		}									
		return text;
	}
	
	/**
	 * Any non-hex character counts as 0.
	 */
	static int getHex(char c) {  		
		if ((c >= '0') && (c <= '9')) { 
			return c - '0'; 
		}
		else if ((c >= 'a') && (c <= 'f')) { 
			return c - 'a' + 10; 
		}
		else if ((c >= 'A') && (c <= 'F')) { 
			return c - 'A' + 10; 
		}
		else { return 0; }
	}	
	
	static String urlEncoder(String s) {		
		return URLEncoder.encode(s);
	}	
	
	/**
	 * "+" becomes a space and "%41" becomes 'A'; a missing hex digit after '%' counts as '0'.
	 */
	static String urlDecoder(String s) {
		StringBuffer sb=new StringBuffer();		
		for(int i=0;i<s.length();i++) {

			if(s.charAt(i)=='+') sb.append(' ');
			else if(s.charAt(i)=='%'){
				i++;
				char hex1='0';
				char hex2='0';
				if(i+1<s.length())
					hex1=s.charAt(i++);
				if(i<s.length())
					hex2=s.charAt(i);
				sb.append((char)(getHex(hex1)*16+getHex(hex2)));
			}
			else
				sb.append(s.charAt(i));
		}		
        return sb.toString();		
	}
    
	/**
	 * Returns 0 for null or non-numeric input.
	 */
	static int getIntegerValue(String num){
		int aux=0;
		try{
			aux=new Integer(num).intValue();
		}catch(Exception e){}
		return aux;
	}
}
