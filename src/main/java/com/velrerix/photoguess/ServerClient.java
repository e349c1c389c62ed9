/*
 * Talks to a high-score server over HTTP GET: it registers a nickname, submits a score and parses
 * the server's fixed-width hex reply into nicknames, scores and a user id. Request URLs carry the
 * handset IMEI and the nickname as four hex digits per UTF-8 byte; score requests also carry the
 * XOR-masked points in hex. Every request goes through httpGet, which checks the worker's cancel
 * flag between stages and returns "Error" when it is set. Results land in the static fields
 * status, nick and responseText, which all instances share.
 */
package com.velrerix.photoguess;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import com.velrerix.photoguess.GameLoop;
import com.velrerix.photoguess.MainController;

public class ServerClient {
    private MainController game;
    private HttpConnection connection  = null;
    private InputStream inputStream = null;
    private GameLoop worker; 
    private String server;
    public static String nick;
    public static String responseText;
    // 0 ok, 1 alternative nick, 2 too many nicks, 3 registration failed, 4 connection error, 5 server error or aborted
    public static byte status = 0; 
 
    public ServerClient(MainController game) {
        this.game = game;
        this.worker = game.getWorker();
        // The base URL comes from the application property PhotoGuess-Server, with a built-in
        // fallback when it is absent.
        server = game.getMidlet().getAppProperty("PhotoGuess-Server");
        if (server == null)
            server = "http://203.0.113.10";
    }
    
    private String buildUserUrl(String aNick)
    {
    	String hUrl;
    	hUrl = new StringBuffer().append(server).append("/hs/user.asp?").append("imei=")
    	.append(System.getProperty("com.siemens.IMEI").trim()).append("&")
    	.append("nick=").append(toHexPadded(toUtf8Bytes(aNick))).append("&")
    	.append("appid=").append("YOUR_APP_ID").append("&")
    	.append("mcc=").append(System.getProperty("com.siemens.MCC")).append("&")
		.append("mnc=").append(System.getProperty("com.siemens.MNC")).toString();
    	return hUrl;
    }

    public byte registerNick(String aNick) {
		status = 0;
        String user;
        String res;

        try
	    {
    		user = buildUserUrl(aNick);
    		
    		if (worker.isCancelRequested())
    		{
    			closeConnection();
    			status = 5;
    		}    		
            res = httpGet(user);
            if (res!=null)
            {
	            // Phrases are tested in order and the first match wins; a reply matching none
	            // leaves status unchanged, and any exception, including a non-200 HTTP code, gives
	            // 4.
	            if (res.indexOf("Error")!=-1)
                {
		            status = 5;
                }
	            else if (res.indexOf("alternative nick")!=-1)
                {
		            // For a reply such as alternative nick:00410042, the text after the first
		            // colon decodes to AB, which becomes the stored nick.
		            int temp = res.indexOf(':');
                    if (temp!=-1)
    		            aNick = hexToString(res.substring(temp+1));
	                status = 1;
	            }
	            else if (res.indexOf("too many nicks")!=-1)
                {
		            status = 2;
	            }
                else if (res.indexOf("registration successful")!=-1)
                {
	                status = 0;
                }
                else if (res.indexOf("registration not successful")!=-1)
                {
		            status = 3;
                }

            }
    	   
	    } catch (Exception e)
	    {
		    status = 4;
	    }
		
        // Set on every path: to the server's alternative when one was offered, otherwise to the
        // requested name, even after a failure.
        nick = aNick;
        return status;
    }

    private String buildHighScoreUrl(String aNick, byte[] score)
    {
    	String hUrl;
    	hUrl = new StringBuffer().append(server).append("/hs/hs.asp?").append("imei=")
    	.append(System.getProperty("com.siemens.IMEI").trim()).append("&")
    	.append("nick=").append(toHexPadded(toUtf8Bytes(aNick))).append("&")
    	.append("appid=").append("YOUR_APP_ID").append("&")
    	.append("hs=").append(bytesToHex(score)).toString();
    	return hUrl;
    }
    
    public String bytesToHex(byte[] bytes){

        String hex="";
	String tmp="";
	// Walks from the last byte to the first, so {0x01,0x02,0x03,0x04} becomes 04030201, with each
	// byte as two upper-case digits.
	for(int i=bytes.length-1;i>=0;i--)
  	{

	 tmp=Integer.toHexString(bytes[i]&255);
	 if (tmp.length()==1)
	 {
	  hex+="0"+tmp;
	 }
         else
          hex+=tmp;

	}	
        return hex.toUpperCase();
       }

    	public byte submitScore(String aNick, int points)
    	{
		status = 0;
        // Splits points little-endian, so 0x01020304 gives {04,03,02,01}; bytesToHex then writes
        // the high byte first.
        byte[] score = new byte[4];
        score[0] = (byte)(points & 0x000000FF);
        score[1] = (byte)((points & 0x0000FF00) >> 8);
        score[2] = (byte)((points & 0x00FF0000) >> 16);
        score[3] = (byte)((points & 0xFF000000) >> 24);

        // scramble the score bytes before sending
        score[0] ^= 0xED;
        // Each byte is XORed with its own fixed mask, and applying the same masks again restores
        // it.
        score[1] ^= 0xD2;
        score[2] ^= 0xB3;
        score[3] ^= 0xA1;
    	
    	String user;
        user = buildHighScoreUrl(aNick, score);

        if (worker.isCancelRequested())
		{
			closeConnection();
			status = 5;
		}
        
        try
	    {
            // The raw reply stays in responseText for callers; only the Error substring is checked
            // here, and only IOException is caught.
            responseText = httpGet(user);
            if (responseText.indexOf("Error")!=-1)
            {
               status = 5;
            }
        }
	    catch (IOException ex)
	    {
            status = 4;
	    }
	    return status;
    }

   private byte[] toUtf8Bytes(String input)
   {
  	  byte[] utf8 = null;
  	  try
	  {
  		  utf8 = input.getBytes("UTF-8");
  	  }
  	  catch (UnsupportedEncodingException e)
	  {
		  ;
		}
	    return utf8;        
	  }
    
    private String toHexPadded(byte[] bytes)
   {
       String tmp;
   	   StringBuffer buff = new StringBuffer();
   	   for (int i = 0; i<bytes.length;i++)
       {        
       	// four hex digits a byte: "00" and the unsigned byte
       	tmp = Integer.toHexString((bytes[i] & 0xff) | 0x10000).substring(1);
       	buff.append(tmp);
       }
   	return buff.toString();        
   }			
    private String hexToString(String hexVal) {
    	int i=0;
    	StringBuffer res = new StringBuffer();    	
        try 
		{
        	// Reads four-digit groups, and when fewer than five characters remain the whole tail
        	// becomes the last group; 004100420000 gives AB because 0041 and 0042 decode and the
        	// final 0000 is skipped.
        	while (i<hexVal.length()) 
			{
				String tmpHex="";
				if ((i+4+1) > hexVal.length())                             
				{
	                tmpHex=hexVal.substring(i, hexVal.length());
				}
				else
				{
	                tmpHex=hexVal.substring(i, i+4);
				}
        		try	
				{                              
					if (!tmpHex.equals("0000"))
					{
            			Character cc = new Character( (char)Integer.parseInt(tmpHex, 16));
            			if (!cc.equals(null))
            				res.append(cc);
					}
				}
				catch (Exception e)
				{   
					;	                                  
				}
            	i += 4;                
         	}                    
		} catch (Exception e) 
		{ 
			; 
		}
    	return res.toString();
    }

private int parseHexInt(String hexVal)
    {
       int num, i;
       num =0;
       i=0;

    	// The loop runs once: the whole string is parsed and i jumps to the end. Exactly 00 stays
    	// 0, and invalid hex or a value beyond int, such as FFFFFFFF, also yields 0.
    	while (i<hexVal.length()) 
	{
            String tmpHex="";
            tmpHex=hexVal.substring(i, hexVal.length());
            try
            {
	      if(!tmpHex.equals("00"))
              {
                num = Integer.parseInt(tmpHex, 16);
              }
            }
	 catch (Exception e)
            {	
            }
           i = hexVal.length();
        }
        return (int)num;
    }

public String[] parseResponse(String response) {
    	String userID = "";
    	String[] userNick = new String[9]; 
    	String[] userScore = new String[4];   	    	
    	// A full reply is 234 characters: a 10-character header whose characters 2 to 9 hold the
    	// user id, then four 56-character entries, each a 48-digit name followed by an 8-digit
    	// score.
    	int responseLength = 234;
    	 	
		try 
    	{
    		// Replies with one, two or three entries are padded with zeros inserted after the
    		// header, so the missing entries come first and decode as an empty name and score 0.
    		if ( (response.length() == 66) || (response.length() == 122) || (response.length() == 178) )  
    		{
    			StringBuffer respBuffer = new StringBuffer();
    			respBuffer.append(response.substring(0, 10));    			
    			for(int i = 10; i < 10 + responseLength - response.length(); i++) 
    			    respBuffer.append("0");
    			respBuffer.append(response.substring(10, response.length()));    			
    			response = new String(respBuffer);
    		}
    		if(response.length() == responseLength) 
    		{
    		 	int nameOffset = 10;
    		 	int nameLength = 48;
    		 	int scoreOffset = 58;
    		 	int scoreLength = 8;
    		 	
    			userID = String.valueOf(Integer.parseInt(response.substring(2, 10), 16));
    			
    			for (int i = 0; i < 4; i++) 
    			{
    				// Entry i has its name at 10 + 56i and its score at 58 + 56i; for entry 1 the
    				// name spans 66 to 113 and the score 114 to 121.
    				userNick[i] = hexToString(response.substring((nameOffset + i * (nameLength + 8)), (nameOffset + i * (nameLength + 8)) + nameLength));                                    
    				userScore[i] = String.valueOf(new Integer(parseHexInt(response.substring(scoreOffset + i * scoreLength + i * nameLength, scoreOffset + i * scoreLength + i * nameLength + scoreLength))));                                    
    			}
    		}
        // Layout: indices 0 to 3 hold names, 4 to 7 scores and 8 the user id. Any other length
        // leaves names and scores null with an empty id, and an exception before this line, such
        // as a null response, leaves every slot null.
        System.arraycopy(userScore, 0, userNick, 4, 4);
        userNick[8] = userID;            
	} catch (Exception e) { }
        return userNick;
    }    
    
    private String httpGet(String url) throws IOException {
    	StringBuffer buf = null;
    	try 	    	    	
    	{
    		connection = (HttpConnection) Connector.open(url);
    		
    		// Checked again after each blocking stage; on cancel the connection is torn down,
    		// status becomes 5 and the literal Error is returned, which both callers treat as a
    		// server error.
    		if (worker.isCancelRequested())
    		{
    			closeConnection();
    			status = 5;
            	return "Error";
    		}    		
    		
    		int response = connection.getResponseCode();
    		if (response != HttpConnection.HTTP_OK) 
    		{
    			throw new IOException("HTTP response code: " + response);
    		}
    		inputStream = connection.openInputStream();
    		
    		if (worker.isCancelRequested())
    		{
    			closeConnection();
    			status = 5;
            	return "Error";
    		}    
    		
    		connection.getType();
    		int len = (int)connection.getLength();
    		if (worker.isCancelRequested())
    		{
    			closeConnection();
    			status = 5;
            	return "Error";
    		}    	
    		// With a known length the body is read into one array and decoded in the default
    		// charset; otherwise the stream is drained, but only the first 100 bytes are kept, one
    		// char each.
    		if (len > 0) 
    		{
    			int actual = 0;
    			int bytesread = 0 ;
    			byte[] data = new byte[len];
    			while ((bytesread != len) && (actual != -1)) 
    			{
        			actual = inputStream.read(data, bytesread, len - bytesread);
        			bytesread += actual;
        			buf = new StringBuffer(new String(data));
    			}
    		} 
    		else 
    		{ 
    			int actual = -1;
    			buf = new StringBuffer();
    			while ((actual = inputStream.read()) != -1) 
    			{
    				if (buf.length()<100)
    					buf.append((char)actual); 
    			}
    		}
    		
    		if (worker.isCancelRequested())
    		{
    			closeConnection();
    			status = 5;
            	return "Error";
    		}
	    }
	    catch (ClassCastException e)
	    {  
		;	                           
	    }	    
    	finally 
    	{
    		try 
    		{
    			if(inputStream!=null)
    				inputStream.close();
    			if(connection!=null)
    				connection.close();
    		} catch (Exception ignored) 
    		{
    		}
    	}    	
    	return buf.toString();    	
    }    

    /**
     * Closes the stream and then the connection, and repeats both in finally so the connection
     * still closes if the stream close throws. Returns -4 when the first attempt throws, for
     * example with nothing open, and 0 otherwise; the nulled fields make httpGet's finally skip a
     * second close.
     */
    public byte closeConnection() {
        int stopServerResult = 0;

        try {
               	inputStream.close();     
               	connection.close();     
        } catch (Exception ex) {
            stopServerResult = -4;
            ex.printStackTrace();
        }
        finally 
        {
	        try {
                inputStream.close();
           	 } catch (Exception ex) {ex.printStackTrace();}
	        try {
                connection.close();
            } catch (Exception ex) {ex.printStackTrace();}    
            inputStream = null;
            connection = null;
            System.gc();
        }        
        return (byte) stopServerResult;
    }    
    
}
