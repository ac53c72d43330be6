/*
 * Appends one string to a file, opening it in append mode on each call so export can build a file
 * entry by entry.
 */
package com.syderia.marathon.hidetools;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileOper {
	/**
	 * 追加文件：以追加模式写入
	 * @param data 追加的内容
	 * @param file 目标文件
	 * @return 写入成功返回true
	 */
	public static boolean stringInertFile(String data,File file) {
	       BufferedOutputStream Bstream = null;
	       // Without a charset, the text is encoded with the platform default encoding.
	       byte[] b = data.getBytes();//转码，默认平台字节
	        try {
	        	Bstream = new BufferedOutputStream(new FileOutputStream(file, true));
	            Bstream.write(b);
	            // The close in finally flushes the buffered bytes; an error there is only printed,
	            // and true is still returned.
	            return true;
	        } catch (Exception ex) {
	            ex.printStackTrace();
	        }finally{
	        	if(Bstream !=null){
	        	try {
					Bstream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	        }
	        }
	        return false;
	    }
}
