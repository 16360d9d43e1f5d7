/*
 * Shared server settings: the socket port used by SocketUploader, and an HTTP base URL that
 * callers join with a path suffix, as RawDataUploader does with fingerprintPath.
 */
package com.baidu.wifiblecollector.net2;

public class ServerConfig
{
	public static int port = 8741;
	public static int version = 1;

	public static String baseUrl = "http://collector.example/indoorloc/daup";
	public static String tangoSearchPath = "/cross_evaluate/tango_search.php";
	public static String uploadPath = "/cross_evaluate/doajaxfileupload.php";
	public static String registerPath = "/cross_evaluate/register_new_bldg.php";
    public static String fingerprintPath = "/wifi_post_collection/fp_evaluate_wifislam_openlbs.php";
}
