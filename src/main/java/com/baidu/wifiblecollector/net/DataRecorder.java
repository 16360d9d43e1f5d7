/*
 * Stores indoor collection data as text files on external storage under IndoorMap/<user>.
 * openWriters calls initDataDir to set the shared baseDir, then opens four long-lived streams for
 * Wi-Fi, BLE, raw beacon and sensor records. The synchronized write methods add to those streams
 * until closeWriters flushes and closes them. Track segments are kept per user, device and
 * building in one _paths.txt file: appendPath extends it, savePaths rewrites it and loadPaths
 * reads it back. Loose point lists go to a tmpPaths subfolder.
 */
package com.baidu.wifiblecollector.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;

import com.baidu.mapapi.model.LatLng;
import com.baidu.wifiblecollector.model.GpsSample;
import com.baidu.wifiblecollector.model.IbeaconSignal;
import com.baidu.wifiblecollector.model.ScanRecord;
import com.baidu.wifiblecollector.model.SensorReading;
import com.baidu.wifiblecollector.model.TrackSegment;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class DataRecorder {
	/**
	 * All write methods share these streams; each stays null until openWriters opens it. The write
	 * methods are static synchronized and lock the class, so records written through them do not
	 * interleave within a stream.
	 */
	private static BufferedOutputStream wifiWriter;
	private static BufferedOutputStream bleWriter;
	private static BufferedOutputStream rawBtWriter;
	private static BufferedOutputStream sensorWriter;
	/**
	 * Root folder for every per-user file here. Only initDataDir sets it, so openWriters or
	 * initDataDir must run before the path and tmpPaths methods.
	 */
	private static File baseDir;
	
	
	/**
	 * Reads the building's segment file line by line. Blank lines, lines TrackSegment cannot parse
	 * and segments that fail isPlausibleSpeed are skipped. A missing file is caught and gives an
	 * empty list; an error partway through returns the segments read so far.
	 */
	public static List<TrackSegment> loadPaths(String user, String buildingName){
		// The name joins user, model, device id and building, for example u1_M1_D1_B1_paths.txt,
		// and appendPath and savePaths build the same name. DeviceUtils must fill deviceModel and
		// deviceId first, or the text null appears in the name.
		File txtFile = new File(baseDir, user+"_"+DeviceUtils.deviceModel+"_"+DeviceUtils.deviceId+"_"+buildingName+"_paths.txt");
		List<TrackSegment> segs = new ArrayList<TrackSegment>();
		try {
			BufferedReader reader = new BufferedReader(new FileReader(txtFile));
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (TextUtils.isEmpty(line)) {
					continue;
				}
				TrackSegment seg;
				try {
					seg = new TrackSegment(line);
				} catch (NumberFormatException e) {
					// A malformed line is skipped, so the reader is still closed and the
					// segments after it still load.
					continue;
				}
				if (!seg.isPlausibleSpeed()) {
					continue;
				}
				segs.add(seg);
			}
			reader.close();
			return segs;
		} catch (Exception e) {
			System.err.println("error:"+txtFile.getAbsolutePath());
			e.printStackTrace();
		}
		return segs;
	}
	/**
	 * The fields keep their closed streams, so later writes throw an exception that the write
	 * methods only print, until openWriters replaces the streams.
	 */
	public static void closeWriters(){
		try{
			if(wifiWriter!=null){
				wifiWriter.flush();
				wifiWriter.close();
			}
			if(bleWriter!=null){
				bleWriter.flush();
				bleWriter.close();
			}
			if(rawBtWriter!=null){
				rawBtWriter.flush();
				rawBtWriter.close();
			}
			if(sensorWriter!=null){
				sensorWriter.flush();
				sensorWriter.close();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Saves a clock-sync result twice: as a three-line key:value file at IndoorMap/time_diff.txt,
	 * overwritten on each call, and in the private config preferences that loadTimeDiff reads. For
	 * example, master=true, sync_time=1000 and diff=-25 give the lines master:1, sync_time:1000
	 * and diff:-25.
	 */
	public static void saveTimeDiff(Context context,long sync_time,long diff,boolean master){
		File baseFolder = new File(Environment.getExternalStorageDirectory(), "IndoorMap");
		baseFolder.mkdirs();
		File time_diff_file = new File(baseFolder,"time_diff.txt");
		try {
			BufferedWriter writer = new BufferedWriter(new FileWriter(time_diff_file));
			writer.write("master:"+(master?1:0)+'\n');
			writer.write("sync_time:"+sync_time+'\n');
			writer.write("diff:"+diff+'\n');
			writer.flush();
			writer.close();
			// The preferences are updated only after the file write succeeds, because an exception
			// skips these lines. commit writes synchronously, so loadTimeDiff sees the values as
			// soon as this method returns.
			SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt("master", master?1:0);
			editor.putLong("sync_time", sync_time);
			editor.putLong("diff", diff);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Starts a recording session for one user. It sets baseDir, copies the shared sync file into
	 * the user folder, then opens four new files named user_model_id_timestamp_kind.txt. A stream
	 * that fails to open is logged and keeps its previous value, and the other streams still open.
	 */
	public static void openWriters(Context context,String user) {
		initDataDir(user);
		// The parent of baseDir is the IndoorMap folder where saveTimeDiff writes, so the latest
		// sync result is stored beside this session's data under the device id. If no sync file
		// exists, copyFile logs the error and the session still starts.
		copyFile(baseDir.getParent()+"/time_diff.txt",baseDir.getAbsolutePath()+"/"+DeviceUtils.deviceId+"_time_diff.txt");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		File txtFile = new File(baseDir, user+"_"+DeviceUtils.deviceModel+"_"+DeviceUtils.deviceId+"_"+sdf.format(new Date())+"_wifi.txt");
		try {
			wifiWriter = new BufferedOutputStream(new FileOutputStream(txtFile));
		} catch (Exception e) {
			System.err.println("error:"+txtFile.getAbsolutePath());
			e.printStackTrace();
		}
		
		
		txtFile = new File(baseDir, user+"_"+DeviceUtils.deviceModel+"_"+DeviceUtils.deviceId+"_"+sdf.format(new Date())+"_ble.txt");
		try {
			bleWriter = new BufferedOutputStream(new FileOutputStream(txtFile));
		} catch (Exception e) {
			System.err.println("error:"+txtFile.getAbsolutePath());
			e.printStackTrace();
		}
		
		
		txtFile = new File(baseDir, user+"_"+DeviceUtils.deviceModel+"_"+DeviceUtils.deviceId+"_"+sdf.format(new Date())+"_rawbtdata.txt");
		try {
			rawBtWriter = new BufferedOutputStream(new FileOutputStream(txtFile));
		} catch (Exception e) {
			System.err.println("error:"+txtFile.getAbsolutePath());
			e.printStackTrace();
		}
		
		txtFile = new File(baseDir, user+"_"+DeviceUtils.deviceModel+"_"+DeviceUtils.deviceId+"_"+sdf.format(new Date())+"_sensor.txt");
		try {
			sensorWriter = new BufferedOutputStream(new FileOutputStream(txtFile));
		} catch (Exception e) {
			System.err.println("error:"+txtFile.getAbsolutePath());
			e.printStackTrace();
		}
	}
	/**
	 * Writes one point list to a new file, tmpPaths/<building in lower case>_<yyyyMMddHHmmss>.txt.
	 * loadTmpPaths finds these files by the same lower-case prefix.
	 */
	public static void saveTmpPaths(Context context,String buildingName,List<LatLng> points){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		long timestamp = System.currentTimeMillis();
		File tmpPathDir = new File(baseDir,"tmpPaths");
		if(!tmpPathDir.exists()||!tmpPathDir.isDirectory()){
			tmpPathDir.mkdirs();
		}
		File pathFile = new File(tmpPathDir,buildingName.toLowerCase()+"_"+sdf.format(new Date(timestamp))+".txt");
		try {
			BufferedWriter writer = new BufferedWriter(new FileWriter(pathFile));
			for(LatLng point:points){
				// Locale.US makes the decimal mark a dot, so the only comma on the line is the
				// separator that loadTmpPaths splits on. For example, 39.9042, 116.4074 becomes
				// 39.904200,116.407400.
				writer.write(String.format(Locale.US, "%.6f,%.6f",point.latitude,point.longitude)+'\n');
			}
			writer.flush();
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Chooses the stream by label, ignoring case: wf goes to the Wi-Fi file and ble to the BLE
	 * file. Null records and other labels are dropped. The record's toString is written as UTF-8
	 * with no separator added, and the stream is flushed after every record.
	 */
	public static synchronized void writeWifiBleRecord(ScanRecord record){
		if(record==null){
			return;
		}
		BufferedOutputStream writer = null;
		String label = record.label;
		if(label.equalsIgnoreCase("wf")){
			writer = wifiWriter;
		}else if(label.equalsIgnoreCase("ble")){
			writer = bleWriter;
		}else{
			return;
		}
		try {
			String log = record.toString();
			writer.write(log.getBytes("UTF-8"));
			writer.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    /**
     * Writes one GpsSample as a line to the sensor stream that writeSensorRecords also uses,
     * encoded with the platform default charset.
     */
    public static synchronized void writeSensorRecord(GpsSample sample){
        try {
        	String log = sample.toString();
        	sensorWriter.write(log.getBytes());
        	sensorWriter.write("\n".getBytes());
        	sensorWriter.flush();
        } catch (Exception e) {
			e.printStackTrace();
        }
    }
	public static synchronized void writeRawBtRecord(IbeaconSignal data){
		try{
			// Builds a tab-separated line of key, description, mac and category, followed by the
			// current time in milliseconds taken at the moment of writing.
			String log = data.toKey()+"\t"+data.description+"\t"+data.mac+"\t"+data.category+"\t"+System.currentTimeMillis();
			rawBtWriter.write((log+"\n").getBytes());
			rawBtWriter.flush();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * A null user maps to the IndoorMap folder itself; mkdirs also creates any missing parent
	 * folders.
	 */
	public static void initDataDir(String user){
		baseDir = new File(Environment.getExternalStorageDirectory(), "IndoorMap/"+(user==null?"":user));
		if(!baseDir.exists()||!baseDir.isDirectory()){
			baseDir.mkdirs();
		}
	}
	/**
	 * Adds one segment as a new line at the end of the building's paths file and creates the file
	 * if needed. The stream is opened and closed on each call, so the segment is written out
	 * before this returns.
	 */
	public static synchronized void appendPath(String user,String buildingName,TrackSegment path) {
		File txtFile = new File(baseDir, user+"_"+DeviceUtils.deviceModel+"_"+DeviceUtils.deviceId+"_"+buildingName+"_paths.txt");
		try {
			FileOutputStream fos = new FileOutputStream(txtFile,true);
			fos.write(path.toString().getBytes());
			fos.write("\n".getBytes());
			fos.flush();
			fos.close();
		} catch (Exception e) {
			System.err.println("error:"+txtFile.getAbsolutePath());
			e.printStackTrace();
		}
	}
	/**
	 * Replaces the paths file with the segments of paths followed by those of paths2, one per
	 * line.
	 */
	public static synchronized void savePaths(String user,String buildingName,List<TrackSegment> paths,List<TrackSegment> paths2) {
		File txtFile = new File(baseDir, user+"_"+DeviceUtils.deviceModel+"_"+DeviceUtils.deviceId+"_"+buildingName+"_paths.txt");
		try {
			FileOutputStream fos = new FileOutputStream(txtFile);
			// Copying into a new list keeps addAll from changing the caller's list.
			paths = new ArrayList<TrackSegment>(paths);
			paths.addAll(paths2);
			for(TrackSegment p:paths){
				fos.write(p.toString().getBytes());
				fos.write("\n".getBytes());
			}
			fos.flush();
			fos.close();
		} catch (Exception e) {
			System.err.println("error:"+txtFile.getAbsolutePath());
			e.printStackTrace();
		}
	}
	/**
	 * Batch form of writeWifiBleRecord. The first record's label picks one stream for the whole
	 * list, so a ble record in a wf batch goes to the Wi-Fi file. The stream is flushed once,
	 * after the batch.
	 */
	public static synchronized void writeWifiBleRecords(List<ScanRecord> segs){
		if(segs.size()==0){
			return;
		}
		BufferedOutputStream writer = null;
		String label = segs.get(0).label;
		if(label.equalsIgnoreCase("wf")){
			writer = wifiWriter;
		}else if(label.equalsIgnoreCase("ble")){
			writer = bleWriter;
		}else{
			return;
		}
		try {
			for(ScanRecord record:segs){
				String log = record.toString();
				writer.write(log.getBytes("UTF-8"));
			}
			writer.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns {master, sync_time, diff} as saved by saveTimeDiff, with master as 1 or 0. Before
	 * any save, all three are 0.
	 */
	public static long[] loadTimeDiff(Context context) {
		long[] result = new long[3];
		SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		result[0] = sp.getInt("master", 0);
		result[1] = sp.getLong("sync_time", 0);
		result[2] = sp.getLong("diff", 0);
		return result;
	}
	/**
	 * Same folder that initDataDir uses for this user, but only as a path: this neither creates
	 * the folder nor sets baseDir.
	 */
	public static String getDataPath(String user) {
		File baseFolder = new File(Environment.getExternalStorageDirectory(), "IndoorMap/"+(user==null?"":user));
		return baseFolder.getAbsolutePath();
	}
	/**
	 * Loads every tmpPaths file whose name starts with the lower-case building and an underscore.
	 * Each list is keyed by its file name, the form deleteTmpPath accepts. The map is empty if the
	 * folder is missing, a file that cannot be read is left out, and HashMap keeps no order.
	 */
	public static HashMap<String, List<LatLng>> loadTmpPaths(Context context, final String buildingName) {
		HashMap<String, List<LatLng>> tmpPathMap = new HashMap<String, List<LatLng>>();
		File tmpPathDir = new File(baseDir,"tmpPaths");
		if(!tmpPathDir.exists()||!tmpPathDir.isDirectory()){
			return tmpPathMap;
		}
		
		File[] files = tmpPathDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				if(filename.startsWith(buildingName.toLowerCase()+"_")){
					return true;
				}else{
					return false;
				}
			}
		});
		for(File file:files){
			try {
				BufferedReader reader = new BufferedReader(new FileReader(file));
				String line;
				List<LatLng> points = new ArrayList<LatLng>();
				while((line=reader.readLine())!=null){
					line = line.trim();
					if(TextUtils.isEmpty(line)){
						continue;
					}
					// Only the first two comma fields are used. A short line or a non-number
					// throws a RuntimeException, which is caught below.
					String[] tmps = line.split(",");
					LatLng point;
					try {
						point = new LatLng(Double.valueOf(tmps[0]),Double.valueOf(tmps[1]));
					} catch (RuntimeException e) {
						// A malformed line is skipped, so the reader is still closed and the
						// file's other points still load.
						continue;
					}
					points.add(point);
				}
				reader.close();
				tmpPathMap.put(file.getName(), points);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return tmpPathMap;
	}
	/**
	 * Writes each reading as one line and flushes once per batch. If the sensor stream was never
	 * opened, the batch is dropped without an error.
	 */
	public static synchronized void writeSensorRecords(List<SensorReading> readings){
        try {
        	if(sensorWriter==null){
        		return;
        	}
			for(SensorReading sr:readings){
				String log = sr.toString();
				sensorWriter.write(log.getBytes());
				sensorWriter.write("\n".getBytes());
			}
			sensorWriter.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    /**
     * Copies all of oldPath over newPath through file channels, replacing any existing target, and
     * returns whether the copy worked. Both channels are closed in finally.
     */
    private static boolean copyFile(String oldPath, String newPath) {
        FileChannel in = null;
        FileChannel out = null;
        try {
            in = new FileInputStream(oldPath).getChannel();
            out = new FileOutputStream(newPath).getChannel();
            out.transferFrom(in, 0, in.size());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }finally{
        	try{
                if(in!=null){
                	in.close();	
                }
                if(out!=null){
                	out.close();	
                }
        	}catch(IOException e){
        		e.printStackTrace();
        	}
        }
    }
    /**
     * Deletes one file inside tmpPaths by name. Returns false when the folder or file is missing
     * or the delete fails.
     */
    public static boolean deleteTmpPath(Context context, String path) {
		File tmpPathDir = new File(baseDir,"tmpPaths");
		if(!tmpPathDir.exists()||!tmpPathDir.isDirectory()){
			return false;
		}
		File file = new File(tmpPathDir, path);
		return file.delete();
	}
}
