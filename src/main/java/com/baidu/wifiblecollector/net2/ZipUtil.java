/*
 * Writes the .txt files and subdirectories of one directory into a zip archive, recursing into
 * subdirectories, where each file is taken whatever its extension. Entry names get an optional
 * root folder prefix, so with a null root the top-level files sit at the archive root.
 * zipDirectoryToFile wraps zipDirectory for a file target and turns failures into a false result.
 */
package com.baidu.wifiblecollector.net2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtil
{
	// 压缩文件  
    private static void addFileToZip(File file, ZipOutputStream out, String zipRoot)  
            throws IOException {
		// The entry is left open here; the next putNextEntry or the stream's close finishes it.
		byte[] buf = new byte[2048];
		FileInputStream in = new FileInputStream(file);
		BufferedInputStream origin = new BufferedInputStream(in, 2048);
		String zipName = file.getName();
		// e.g. root raw and file a.txt give entry raw/a.txt.
		if (zipRoot != null) {
			zipName = zipRoot + "/" + zipName;
		}
		ZipEntry entry = new ZipEntry(zipName);
		out.putNextEntry(entry);
		int count;
		while ((count = origin.read(buf, 0, 2048)) != -1) {
			out.write(buf, 0, count);
		}
		origin.close();
	}
    
    static boolean zipDirectory(String dirPath, OutputStream outPutStream, final String zipRoot)
	{
		try
		{
			File dir = new File(dirPath);
			if (!dir.isDirectory())
			{
				return false;
			}
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(outPutStream));
			// The extension filter applies only at this level; addDirectoryToZip takes every file
			// below.
			File[] files = dir.listFiles(new FileFilter()
			{	
				@Override
				public boolean accept(File file)
				{
					if(file.getName().endsWith(".txt"))
					{
						return true;
					}
					if(file.isDirectory())
					{
						return true;
					}
					return false;
				}
			});
			// A null listing from an I/O error throws here and is caught, returning false.
			for (int i = 0; i < files.length; i++)
			{
				if (files[i].isDirectory())
				{
					String subRoot = zipRoot != null ? zipRoot + "/" + files[i].getName() : files[i].getName();
					addDirectoryToZip(files[i], out, subRoot);
				}
				else
				{
					addFileToZip(files[i], out, zipRoot);
				}
			}
			// Closing writes the zip's central directory and also closes the caller's stream.
			out.close();
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	static boolean zipDirectoryToFile(String srcPath, String zipFilePath, String zipRoot)
	{
		try
		{
			FileOutputStream outPutStream = new FileOutputStream(zipFilePath);
			boolean zipped = zipDirectory(srcPath, outPutStream, zipRoot);
			// zipDirectory closes the stream only on success.
			outPutStream.close();
			return zipped;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
    
    private static void addDirectoryToZip(File dir, ZipOutputStream out,
            String zipRoot) throws IOException {
        // Empty subdirectories add no entry, since only files are written; a null listing throws
        // and ends up as false in zipDirectory.
        File files[] = dir.listFiles();
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                // Each level appends its folder name, e.g. raw/sub/deeper/file.txt.
                addDirectoryToZip(files[i], out, zipRoot + "/" + files[i].getName());
            } else {
            	addFileToZip(files[i], out, zipRoot);
            }
        }
    }
}
