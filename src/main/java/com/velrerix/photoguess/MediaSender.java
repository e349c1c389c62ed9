/*
 * Sends a multimedia message to the number typed in PhotoGuessForm.phoneField, with an optional
 * text part and an optional JPEG read whole from a file, and saves an image resource as a JPEG on
 * the phone. readFile serves sendMms. getTextPartLength builds the same text part that sendMms
 * would add, so callers can measure it before sending. sendMms and saveSplashImage return 0 on
 * success and -1 when anything throws, while readFile lets IOException reach its caller.
 */
package com.velrerix.photoguess;

import com.siemens.mp.io.file.FileConnection;
import com.siemens.mp.wireless.messaging.MessageConnection;
import com.siemens.mp.wireless.messaging.MessagePart;
import com.siemens.mp.wireless.messaging.MultipartMessage;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Image;

import com.velrerix.framework.utils.LocalizedStrings;

public class MediaSender {
    /**
     * Used by both readFile and saveSplashImage; each call opens it anew and closes it before
     * returning normally.
     */
    private FileConnection fileConnection = null;
    private MessageConnection messageConnection;

    public MediaSender() {
    }
    
    public byte sendMms(String subject, String message, String fileName) {
    	String picture = "Picture.jpg";
    	byte[] pictureBody = null;
    	String transport = "mms";
    	String address = new StringBuffer().append(transport).append("://").append(PhotoGuessForm.phoneField.getString()).toString();
    	int result = 0;
       
        try {
            messageConnection = (MessageConnection) Connector.open(address);
            MultipartMessage mpm = (MultipartMessage) messageConnection.newMessage("multipart");
            mpm.setAddress(address);
            // An empty subject is replaced by localized string 0; a null subject or message throws
            // here or below and makes the method return -1.
            if ( subject.equals("") ) subject = LocalizedStrings.getString(0);
            mpm.setSubject(subject);
            if (!message.equals("")) {
                mpm.addMessagePart(new MessagePart(message.getBytes("UTF-8"), "text/plain", "Id3", "text.txt", "UTF-8"));
            }
            if (fileName!=null) {
                pictureBody = readFile(fileName);
                // The image part is always named Picture.jpg and typed image/jpeg, whatever the
                // file holds.
                mpm.addMessagePart(new MessagePart(pictureBody, "image/jpeg", "Id2", picture, "UTF-8"));
            }
            messageConnection.send(mpm);
            messageConnection.close();

         } catch (Exception ex) {
        	 result = -1;
    	 } finally {
			// Closes again even after the close in the try, so a failure between open and send
			// still releases the connection; a repeated close or a null field just lands in the
			// empty catch.
			try {
   				messageConnection.close();
   				messageConnection = null;
			}
			catch (Exception e) {};
         }
         return (byte)result;
    }

    //reads fileName contents into byte[], using fs
    public byte[] readFile(String fileName) throws IOException {
    	DataInputStream dis = null;
    	byte[] buffer = null;
    	fileConnection = (FileConnection) Connector.open(fileName);
    	try {
    		dis = fileConnection.openDataInputStream();
    		// The whole file is allocated at once from fileSize, so readFully either fills the
    		// array exactly or throws EOFException.
    		buffer = new byte[(int)fileConnection.fileSize()];
    		dis.readFully(buffer);
    	} finally {
    		fileConnection.close();
    		if (dis != null)
    			dis.close();
    	}
    	return buffer;
    }
    

    public byte saveSplashImage(String destName) {
    	try {
    		destName.substring(5);
    		Image image = Image.createImage(destName);
		
    		//grab saving folder 
	  	    String location = "0:/Pictures/";
	  		// Only tests whether the system pictures folder exists; the write below still uses the
	  		// fixed 0:/Pictures/ path, or the drive root when the test fails.
	  		fileConnection = (FileConnection)Connector.open("file:///" + System.getProperty("com.siemens.mp.systemfolder.pictures") + "/");
	  		if ( !fileConnection.exists() ) {
	  			location = "0:/";
	  		}
	  		fileConnection.close();
    		// The name is fixed, so every save targets the same splash.jpg.
    		com.siemens.mp.lcdui.Image.writeImageToFile(image, location + "splash" + ".jpg", 2);
	        return 0;
    	} catch (Exception ex) {
    		return -1;
    	}
    }
    
    /**
     * Wraps the body exactly as sendMms wraps its text part and reports that part's length; any
     * exception, such as a null body, yields 0.
     */
    public int getTextPartLength(String body) {
    	int result = 0;
    	try
    	{
    		MessagePart smsText = new MessagePart(body.getBytes("UTF-8"), "text/plain", "Id3", "text.txt", "UTF-8");
    		result = smsText.getLength();
    	} catch (Exception ex) {
    	}
    	return result;
    }

}
