/*
 * Zips a directory to a timestamped file under external storage and streams it over a plain TCP
 * socket to ServerConfig.port, on a new thread for each upload call. On the wire go an int, the
 * name in modified UTF-8, the zip length as a long, then the zip bytes. The optional callback gets
 * the outcome, and the local zip is deleted only after a complete send.
 */
package com.baidu.wifiblecollector.net2;

import android.os.Environment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

public class SocketUploader
{
	private String host;

	public SocketUploader(String host)
	{
		super();
		this.host = host;
	}

	public interface UploadCallback
	{
		public void onResult(boolean result, String msg);
	}

	public void upload(String dirPath, String rawFileName, UploadCallback callback)
	{
		// dirPath is handed on as the task's zipPath: it names the directory to pack, not a zip
		// file.
		new Thread(new ZipUploadTask(dirPath, rawFileName, callback)).start();
	}

	private class ZipUploadTask implements Runnable
	{
		private String zipPath;
		private String name;
		private UploadCallback callback;

		public ZipUploadTask(String zipPath, String name, UploadCallback callback)
		{
			this.zipPath = zipPath;
			this.name = name;
			this.callback = callback;
		}

		@Override
		public void run()
		{
			Socket socket = null;
			try
			{
				// The archive goes to IndoorMap under external storage; if that folder is missing
				// the file cannot be opened and ZipUtil returns false, giving the zip failure
				// report.
				File zipFile = new File(Environment.getExternalStorageDirectory(), "IndoorMap/raw-"
						+ System.currentTimeMillis() + ".zip");
				if(!ZipUtil.zipDirectoryToFile(zipPath, zipFile.getAbsolutePath(), null))
				{
					if(callback != null)
					{
						callback.onResult(false, "zip data failed");
					}
					return;
				}

				socket = new Socket(host, ServerConfig.port);
				socket.setSoTimeout(15 * 1000);
				if (socket.isConnected())
				{
					OutputStream os = socket.getOutputStream();

					DataOutputStream dos = new DataOutputStream(os);
					// The int holds the name's char count, and writeUTF then adds its own two-byte
					// length of the encoded bytes, so abc is sent as int 3, then length 3 and
					// three bytes.
					dos.writeInt(name.length());
					dos.writeUTF(name);
					dos.writeLong(zipFile.length());
					FileInputStream fis = new FileInputStream(zipFile);
					byte[] buf = new byte[4096];

					int len = 0;
					try
					{
						while ((len = fis.read(buf)) != -1)
						{
							dos.write(buf, 0, len);
						}
					}
					finally
					{
						fis.close();
					}
					os.flush();
					socket.close();
					
					if(callback != null)
					{
						callback.onResult(true, "");
					}
					// The local archive is removed only after the success callback; on any failure
					// it stays under IndoorMap.
					zipFile.delete();
					return;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// A write that failed after connecting leaves the socket open otherwise.
				try
				{
					if (socket != null)
					{
						socket.close();
					}
				}
				catch (IOException ce)
				{
					ce.printStackTrace();
				}
				// Every exception, from zipping, connecting or writing, is reported with its
				// message, which may be null.
				if(callback != null)
				{
					callback.onResult(false, e.getMessage());
				}
				return;
			}
			if(callback != null)
			{
				callback.onResult(false, " not finish");
			}
		}
	}	
}
