/*
 * Downloads text from a URL through the Java ME Connector and HttpConnection API, sending a POST
 * request and removing every backslash from the reply. fetchText substitutes a fixed fallback
 * string when the download throws IOException. splitString and parseIntArray then turn the text
 * into fields and integers. urlEncode percent-encodes the UTF-8 bytes of a value for use in a
 * request.
 */
package CynoTra;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

class RemoteScoreFetcher{
	private String url;
	
	/**
	 * fetchText returns this when download throws IOException.
	 */
	private String fallback = "-1901";
	
	public RemoteScoreFetcher(){
	}
	
	public String getFallback(){
		return fallback;
	}
	
	public int[] parseIntArray(String strdata ,char delims){
		String[] s =splitString(strdata, delims);   
		int[] data = new int[s.length];
		for(int c =0; c<data.length; ++c){    
			// Integer.parseInt throws NumberFormatException for a field that is not a plain
			// integer.
			data[c] = Integer.parseInt(s[c]);   
		}   
		return data;
	} 
	
	public void setUrl(String URL){    
		url = URL;   
	} 
	
	//下载失败时返回默认值
	public String fetchText(String strURL){ 
    	String newData = "";
    	try{    
    		newData = download(strURL);   
    	}catch(IOException e){  
    		newData = fallback;   
    	} 
    	return newData;  
	}
	//以char分隔字符串str     
	public String[] splitString(String str, char delim){
		// The number of fields equals the number of delimiters, so text after the last delimiter
		// is not returned. Example: "3,5," gives ["3","5"], while "3,5" gives ["3"].
		String[] result = new String[countChar(str, delim)];  
		for (int i = 0; i < result.length; ++i){   
			result[i] = str.substring(0, str.indexOf(delim));   
			str = str.substring(str.indexOf(delim)+1);          
		}     
		return result;
	}
	//counts the number of occurrences of char c in given String.
	private int countChar(String str, char c){   
		int result = 0;    
		for(int i = 0; i < str.length(); ++i){
			if(str.charAt(i) == c){       
				++result;      
			}     
		}    
		return result;   
	}
	
	public String[] fetchAndSplit(String strURL, char delim){  
		return splitString(fetchText(strURL), delim);
	}

	//把参数值按 UTF-8 百分号编码，使 & = # 空格等字符不改变请求
	public String urlEncode(String str){
		byte[] bytes;
		try{
			bytes = str.getBytes("UTF-8");
		}catch(UnsupportedEncodingException e){
			bytes = str.getBytes();
		}
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < bytes.length; ++i){
			// The mask makes each byte 0–255, so c >> 4 and c & 15 both index the 16-character
			// table.
			char c = (char)(bytes[i] & 0xff);
			if((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.'){
				sb.append(c);
			}else{
				// Example: a space, 0x20, becomes "%20", and the byte 0xE4 becomes "%E4".
				sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
			}
		}
		return sb.toString();
	}

	private String download(String strURL) throws IOException{ 
		HttpConnection hc = null; 
		InputStreamReader isr = null;      
		
		String s = "";
		try{    
			hc = (HttpConnection) Connector.open(strURL);    
			hc.setRequestMethod(HttpConnection.POST);   
			if(hc.getResponseCode() == HttpConnection.HTTP_OK){  
				isr = new InputStreamReader(hc.openInputStream());   
				int ch = 0;     
				while((ch = isr.read()) != -1){    
					if((char)ch == '\\'){//去杠   
					}else{
						s = s+(char)ch;   
					}   
				}    
			}else{//响应码不是200    
				// A fixed string is returned in place of the body when the status is not 200.
				return "-1900&#";   
			}  
		}finally{     
			// Runs on both success and exception, so the connection and reader are closed in every
			// case.
			if(hc != null){     
				hc.close();    
				hc = null;       
			}      
			
			if(isr != null) {
				isr.close();    
			}      
		}    
		return s;
	}
}
