/*
 * Gathers desktop helpers for a VPN client: network diagnostics (ping, nslookup, HTTP ISP lookup),
 * reachability checks, a hardware-derived machine ID, and a check that a VPN config file's base
 * name equals that ID. External commands go through execCmd, which starts a process and drains
 * stdout and stderr on a lazily created cached thread pool; refreshDNSIP uses the same pool. HTTP
 * calls derive short-timeout clients from HttpClient.getInstance(). The machine ID is cached
 * encrypted under the device_id property, so isVPNConfigFileValid can skip hardware queries once a
 * match has been stored.
 */
package com.yy.pm.utils;

import com.yy.pm.http.GSLBUtil;
import com.yy.pm.http.HttpClient;
import com.yy.pm.http.VPN_DNS;
import com.yy.pm.openvpn3.util_pc_android.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PCUtil {
	
	/**
	 * Created on first use by getCachedThreadPool and shared by every background task here;
	 * nothing in this class shuts it down.
	 */
	private static ExecutorService mCacheThreadPool;
	
	/**
	 * Manual check that prints the OS name, connectivity and the machine ID.
	 */
	public static void main(String[] args){
		System.out.println(getOsName());
		boolean isOk = isNetAvailable();
		System.out.println("network is ok"+isOk);
		System.out.println(getMachineIdentifyId());
	}
	
	public static void refreshDNSIP() {
		// Returns at once; both refreshes run one after the other on a single pool thread, so the
		// second waits for the first.
		getCachedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
            	GSLBUtil.refreshIPForVPNDNS(VPN_DNS.OVPN_YY_COM);
        		GSLBUtil.refreshIPForVPNDNS(VPN_DNS.OVPN_MGR_YY_COM);
            }
        });
	}
	
	/**
	 * 网络诊断信息：未连接时查询ISP，已连接时ping内网DNS，并ping VPN服务器
	 * @param vpnSrvIP
	 * @param isConnected
	 */
	public static String getNetDetectInfo(String vpnSrvIP, boolean isConnected) {
		StringBuffer sBuffer=new StringBuffer();
		sBuffer.append(System.getProperty("os.name")).append(" ").append(System.getProperty("os.version")).append("\n");
		// The ISP query can block for up to the 5s connect and 5s read timeouts of getISP, so this
		// method should not run on a thread that must stay responsive.
		if(!isConnected) {
			String ispInfo = getISPInfo();
			sBuffer.append("ISP info: \n").append(ispInfo).append("\n");
		}else {
			// When connected, the probe targets the internal DNS address of the settings file.
			String dnsIP = Util.getPropertie("inner_dns_ip", "172.26.9.10");
			PingResult rtt = PingResult.getRTT("ping", 3, dnsIP);
			sBuffer.append("\nping ").append(dnsIP).append(" result:(").append(rtt.toString()).append(");\n");
		}
		
		// A null or whitespace-only address skips the server ping; otherwise it runs whether or
		// not the tunnel is up.
		if(vpnSrvIP!=null && vpnSrvIP.trim().length()>0) {
			PingResult rtt = PingResult.getRTT("ping", 4, vpnSrvIP);
			sBuffer.append("\nping ").append(vpnSrvIP).append(" result:(").append(rtt.toString()).append(");\n");
		}
		return sBuffer.toString();
	}
	
	public static String getInnerIPInfo() {
		StringBuffer sBuffer=new StringBuffer();
		String dnsIP = "intranet.example";
		// Three echo requests to a fixed intranet name, followed by its nslookup output, one line
		// per output line.
		PingResult rtt = PingResult.getRTT("ping", 3, dnsIP);
		sBuffer.append("ping ").append(dnsIP).append(" result:(").append(rtt.toString()).append(")\n");
		
		String cmd = "nslookup intranet.example";
		// The Windows command uses an absolute path. Both forms are split on single spaces by
		// execCmd(String, int), so no argument may contain a space.
		if(isWindows()) {
			cmd = "c:\\Windows\\System32\\nslookup.exe " + dnsIP;
		}
		List<String> nslookupRC = PCUtil.execCmd(cmd, 5);
		sBuffer.append(cmd).append(" result:\n");
		// execCmd gives null when nslookup cannot start, and an empty list when it prints nothing
		// or times out before any line; both are reported the same way.
		if(nslookupRC == null || nslookupRC.isEmpty()) {
			sBuffer.append(" is null\n");
		}else{
			for(String str:nslookupRC) {
				sBuffer.append(str).append("\n");
			}
		}
		return sBuffer.toString();
	}
	public static String getISPInfo() {
		String apiString = "http://ip-api.com/json/?lang=zh-CN";
		return getISP(apiString);
	}
	
	private static String getISP(String apiURL) {
		// Uses a client derived from the shared one with 5s connect and read timeouts. Returns the
		// body text, or a short error text instead of throwing, so callers can only tell failure
		// from data by content.
		Request.Builder builder= new Request.Builder();
		Request request = builder.url(apiURL).get().build();
		OkHttpClient.Builder okHttpBuilder = HttpClient.getInstance().newBuilder();
		int timeout = 5;
		okHttpBuilder.connectTimeout(timeout, TimeUnit.SECONDS)
                .readTimeout(timeout,TimeUnit.SECONDS);
		OkHttpClient okHttpClient =okHttpBuilder.build();
		
		Response response = null;
		try {
			response = okHttpClient.newCall(request).execute();
			// Only exactly 200 counts; any other status, including other 2xx codes, is returned as
			// " http error:" plus the code.
			if(response.code() == HttpURLConnection.HTTP_OK) {
				return response.body().string(); 
			}
			return " http error:" + response.code();
		} catch (IOException e) {
			e.printStackTrace();
			return "api 访问失败："+e.getMessage();
		}finally {
			// Closes the response on every path, including after the body has been read.
			if(response != null) {
				response.close();
			}
		}
	}
	
	/**
	 * 从IP138获取ISP
	 */
	public static String getISPFromIP138() {
		// Two steps: the home page is decoded as GB2312 and the first iframe src after the page
		// title is extracted, then that URL is fetched through getISP. The centered paragraph that
		// starts with the IP text is returned; any missing match or IOException gives null.
		Request.Builder builder= new Request.Builder();
		Request request = builder.url("http://www.ip138.com/").get().build();
		OkHttpClient.Builder okHttpBuilder = HttpClient.getInstance().newBuilder();
		int timeout = 5;
		okHttpBuilder.connectTimeout(timeout, TimeUnit.SECONDS)
                .readTimeout(timeout,TimeUnit.SECONDS);
		OkHttpClient okHttpClient =okHttpBuilder.build();
		
		Response response = null;
		try {
			response = okHttpClient.newCall(request).execute();
			byte[] b=response.body().bytes();
			String info = new String(b, "GB2312");
			Pattern compile = Pattern.compile("www\\.ip138\\.com\\s+iP查询\\(搜索iP地址的地理位置\\).*\\s+<iframe\\s+src=\"(http.*?)\".*?>");
			Matcher matcher = compile.matcher(info);
			if(!matcher.find()) {
				return null;
			}
			String ispQueryURL=matcher.group(1);
			if(ispQueryURL==null || ispQueryURL.trim().length()==0) {
				return null;
			}
			// The first response is closed and cleared before the second request so the finally
			// block does not close it again.
			response.close();
			response=null;
			String htmlContentString = getISP(ispQueryURL);
			if(htmlContentString==null) {
				return null;
			}
			// getISP returns error text rather than null, so a failed second fetch ends at this
			// pattern not matching.
			Pattern ispCompile = Pattern.compile("<p align=\"center\">\\s+(您的IP地址是.*?)\\s*</p>");
			Matcher ispMatcher = ispCompile.matcher(htmlContentString);
			if(!ispMatcher.find()) {
				return null;
			}
			return ispMatcher.group(1);
		} catch (IOException e) {
			e.printStackTrace();
		}finally {
			if(response != null) {
				response.close();
			}
		}
		return null;
	}
	
	/**
	 * 获取当前操作系统的名称
	 */
	public static String getOsName(){
		Properties props = System.getProperties(); //系统属性
		return props.getProperty("os.name");
	}
	/**
	 * 获取当前操作系统的版本
	 */
	public static String getOsVersion(){
		Properties props = System.getProperties(); //系统属性
		return props.getProperty("os.version");
	}
	
	public static boolean isNetAvailable(){
		String urlString = "https://www.baidu.com";
		// Reports true only for a 2xx response within a 3s limit on the whole call, with 1s each
		// for connect, read and write; any exception, timeouts included, gives false.
		OkHttpClient	client =HttpClient.getInstance().newBuilder().callTimeout(3000, TimeUnit.MILLISECONDS)
				.connectTimeout(1000, TimeUnit.MILLISECONDS).readTimeout(1000, TimeUnit.MILLISECONDS)
				.writeTimeout(1000, TimeUnit.MILLISECONDS).build();
		Request request = new Request.Builder().url(urlString).get()  
                .build();
		Response response = null;
		try {
			response = client.newCall(request).execute();
			return response!=null && response.isSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(response!=null){
				try {
					response.close();
				} catch (Exception e2) {
				}
			}
		}
		
		return false;
	}
	
	/**
	 * 获取当前用户的AppData/Roaming/yyvpn的目录，此方法只适合windows
	 */
	public static String getUserAppDataDir() {
		// For example, user.home C:\Users\x gives C:\Users\x\AppData\Roaming\yyvpn\ with a
		// trailing separator.
		return String.format("%s\\AppData\\Roaming\\yyvpn\\", System.getProperties().getProperty("user.home"));
	}
	
	public static boolean isWindows() {
		return System.getProperty("os.name").startsWith("Windows");
	}
	
	public static String getMachineIdentifyId() {
		// On macOS hashes "serial#uuid" from system_profiler; on Windows hashes
		// "diskSerials#productUUID" from wmic; other systems get null. Each command has 3s. A
		// failed query leaves its part empty, so a Mac with no readable UUID hashes the serial
		// followed by "#".
		int timeoutSeconds=3;
		if(Util.isMac()) {
			// awk prints the fourth field of each line containing Serial; only the first output
			// line is used.
			String[] cmd = { "/bin/sh", "-c", "system_profiler SPHardwareDataType | awk '/Serial/ { print $4; }'" };
			List<String> serialNumberList = execCmd(cmd, timeoutSeconds);
			String serialNumberString;
			if (serialNumberList != null && !serialNumberList.isEmpty()) {
				serialNumberString = serialNumberList.get(0).trim();
			} else {
				AppLogger.warn(Util.class, "system_profiler get SerailNumber failed ");
				serialNumberString = "";
			}
			AppLogger.info(Util.class, "serialNumberString:" + serialNumberString);
			
			cmd = new String[] { "/bin/sh", "-c", "system_profiler SPHardwareDataType | awk '/UUID/{print$3;}'" };
			List<String> uuidList = execCmd(cmd, timeoutSeconds);
			String uuidString;
			if (uuidList != null && !uuidList.isEmpty()) {
				uuidString = uuidList.get(0).trim();
			} else {
				AppLogger.warn(Util.class, "system_profiler get hardware uuid failed ");
				uuidString = "";
			}
			AppLogger.info(Util.class, "uuidString:" + uuidString);
			return Util.MD5(String.format("%s#%s", serialNumberString, uuidString));
		}else if(Util.isWindows()) {
			// PATH is extended so wmic in System32\Wbem is found even if the inherited PATH lacks
			// it.
			List<String> uuidList = execCmd(new String[] { "cmd", "/c",
					"set \"PATH=%PATH%;%SystemRoot%;%SystemRoot%\\system32;%SystemRoot%\\System32\\Wbem\" && wmic csproduct get UUID" }, timeoutSeconds);
			String uuidString = "";
			//第一行是关键字，第二行是内容
			if(uuidList==null || uuidList.size()<2) {
				AppLogger.warn(Util.class, "wmic get uuid failed ");
			}else {
				// The header row has no hyphen, so the first line that has one is taken as the
				// UUID; if no line has one, the UUID stays empty.
				for(String line: uuidList) {
					if(line.contains("-")) {
						uuidString = line.trim();
						break;
					}
				}
			}
			AppLogger.info(Util.class, "uuidString:" + uuidString);
			List<String> serialNumberList = execCmd(new String[] { "cmd", "/c",
					"set \"PATH=%PATH%;%SystemRoot%;%SystemRoot%\\system32;%SystemRoot%\\System32\\Wbem\" && wmic DISKDRIVE get SerialNumber,MediaType" }, timeoutSeconds);
			String serialNumberString = null;
			if (serialNumberList != null && !serialNumberList.isEmpty()) {
				int indexSerialNumber=0;
				for(String sn:serialNumberList) {
					if(!Util.isStringNullOrEmpty(sn) && sn.contains("SerialNumber")) {
						String[] arr = sn.split("\\s+");
						for(int i=0;i<arr.length;i++) {
							if("SerialNumber".equals(arr[i].trim())) {
								indexSerialNumber=i;
								break;
							}
						}
						break;
					}
				}
				List<String> ls = new ArrayList<String>(); 
				for(String sn:serialNumberList) {
					// Keeps only fixed-disk rows and strips the media-type text so the trimmed
					// rest is the serial. For example, "Fixed hard disk media  ABC123" becomes
					// "fixed-hard-disk-media  ABC123" and then "ABC123". The second replace covers
					// rows that say "Fixed hard disk" without "media".
					if(!Util.isStringNullOrEmpty(sn) && sn.toLowerCase().contains("fixed hard disk")){
						String s=sn.replace("Fixed hard disk media", "fixed-hard-disk-media").replace("Fixed hard disk", "fixed-hard-disk-media").replace("fixed-hard-disk-media", "").trim();
						if(s.length()>0) {
							ls.add(s);
						}
					}
				}
				String[] stockArr = ls.toArray(new String[ls.size()]);
				// Sorting makes the joined serials independent of the order wmic lists drives, so
				// the ID does not change when that order changes.
				Arrays.sort(stockArr);
				
				StringBuilder sBuffer=new StringBuilder();
				for(String sn:stockArr) {
					sBuffer.append(sn);
				}
				
				serialNumberString = sBuffer.toString();
			} else {
				AppLogger.warn(Util.class, "wmic get SerailNumber failed ");
				serialNumberString = "";
			}
			AppLogger.info(Util.class, "serialNumberString:" + serialNumberString);
			return Util.MD5(String.format("%s#%s", serialNumberString, uuidString));
		}else {
			AppLogger.warn(Util.class, "Unsupport system to get Identify ID");
		}
		// Reached only on unsupported systems; callers must handle null.
		return null;
	}
	
	public static String getMacSerialNumber(){
		// Same serial query as the macOS branch, without hashing. Returns empty text, not null, on
		// failure, and logs only the encrypted serial.
		String serialNumberString=null;
		int timeoutSeconds = 3;
		String[] cmd = { "/bin/sh", "-c", "system_profiler SPHardwareDataType | awk '/Serial/ { print $4; }'" };
		List<String> serialNumberList = execCmd(cmd, timeoutSeconds);
		if (serialNumberList != null && !serialNumberList.isEmpty()) {
			serialNumberString = serialNumberList.get(0).trim();
		} else {
			AppLogger.warn(Util.class, "system_profiler get SerailNumber failed ");
			serialNumberString = "";
		}
		AppLogger.info(Util.class, "serialNumberString:" + DESUtils.encrypt(serialNumberString));
		return serialNumberString;
	}
	public static List<String> execCmd(String cmdToRun, int timeoutSeconds) {
		// Splits on single spaces, so quoted arguments are not supported and two spaces in a row
		// give an empty argument.
		String[] cmd=cmdToRun.split(" ");
		return execCmd(cmd, timeoutSeconds);
	}
	
	/**
	 * Returns null when the process cannot start; otherwise the output lines that pool threads
	 * read before it ended or timed out, as a list that no reader changes later.
	 */
	public static List<String> execCmd(String[] commands,  int timeoutSeconds) {
		Process p = null;
		try {
			ProcessBuilder processBuilder = new ProcessBuilder();
			processBuilder.command(commands);
			p = processBuilder.start();
		} catch (SecurityException ex) {
			ex.printStackTrace();
			AppLogger.error(Util.class, String.format("Couldn't run command %s: %s", Arrays.toString(commands), ex.getMessage()));
			return null;
		}catch (IOException ex) {
			ex.printStackTrace();
			AppLogger.error(Util.class, String.format("Couldn't run command %s: %s", Arrays.toString(commands), ex.getMessage()));
			return null;
		}
		// Synchronized because a pool thread appends lines while this thread may copy the list.
		List<String> sa = Collections.synchronizedList(new ArrayList<String>());
		try {
			Future<?> output = handleInputStream(p.getInputStream(), sa);
			// stderr is read and dropped so a full error pipe cannot stall the process.
			handleInputStream(p.getErrorStream(), null);
			// Once the process has ended, its last lines are read before the list is returned.
			if (p.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
				// Waits up to another timeoutSeconds for the stdout reader, so one call can take
				// about twice the timeout.
				output.get(timeoutSeconds, TimeUnit.SECONDS);
			} else {
				// A command past its timeout is ended, so it and the readers of its output stop.
				p.destroyForcibly();
			}
		} catch (ExecutionException | TimeoutException ex) {
			// Read failures are logged, and the lines that did arrive are still returned.
			AppLogger.error(Util.class, String.format("Problem reading output from %s: %s", Arrays.toString(commands), ex.getMessage()));
		} catch (InterruptedException ie) {
			AppLogger.error(Util.class, String.format("Interrupted while reading output from %s: %s", Arrays.toString(commands), ie.getMessage()));    
			// Restores the interrupt flag so callers further up still see the interrupt.
			Thread.currentThread().interrupt();
		}
		// A copy, since a reader may still be adding lines after a timeout, or from a child that
		// holds the output open after the command ended.
		return new ArrayList<String>(sa);
	}

	private static Future<?> handleInputStream(final InputStream input, final List<String> resultList) {
		// One pool task per stream reads lines until end of stream and then closes the stream;
		// with a null list, lines are read and dropped.
		return getCachedThreadPool().submit(new Runnable() {
			public void run() {
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(input))) {
					String line;
					while ((line = reader.readLine()) != null) {
						if (resultList != null) {
							resultList.add(line);
						}
					}
				} catch (IOException ex) {
					AppLogger.error(Util.class, String.format("Problem reading output : %s", ex.getMessage()));
				}
			}
		});
	}
	
	public static boolean isVPNConfigFileValid(String configFilePath) throws RuntimeException {
		// Valid means the file exists and its name without the last extension equals the cached
		// device ID, the raw Mac serial, or the current machine ID; for example "abc.ovpn" gives
		// "abc". Throws RuntimeException when the machine ID cannot be computed.
		if (Util.isStringNullOrEmpty(configFilePath)) {
			return false;
		}
		
		// This check comes before the file existence check, so under a path with both classes and
		// target, even a missing file passes.
		if (Util.ROOT_PATH != null && Util.ROOT_PATH.contains("classes") && Util.ROOT_PATH.contains("target")) {
			//如果是在调试环境中运行，直接返回有效
			return true;
		}
		
		File file = new File(configFilePath);
		if (!file.exists()) {
			return false;
		}
		
		String filename = file.getName();
		int index = filename.lastIndexOf(".");
		String name = filename;
		// index > 0 keeps a name such as ".ovpn" whole, because a leading dot is not treated as an
		// extension.
		if (index > 0) {
			name = filename.substring(0, index);
		}
		
		//先与缓存的设备ID比较，命中则不必再获取硬件信息
		String cacheDeviceIdString = getCacheDeviceId();
		if(cacheDeviceIdString != null && cacheDeviceIdString.equals(name)) {
			return true;
		}
		
		String tipInfoString = "";
		// Only the stored encrypted value is logged, not the decrypted ID.
		if (!Util.isStringNullOrEmpty(cacheDeviceIdString)) {
			tipInfoString = Util.getPropertie("device_id", "");
		}
		AppLogger.info(PCUtil.class, String.format("cached machine identify id: %s, filename:%s", tipInfoString, name));
		
		if(Util.isMac()) {
			String serialNumberString = getMacSerialNumber();
			// A Mac profile may be named after the raw serial; a match is cached so later calls
			// return at the cache check.
			if ((!Util.isStringNullOrEmpty(serialNumberString)) && name.equals(serialNumberString)) {
				updateCacheDeviceId(serialNumberString);
				return true;
			}
		}
		
		String identifyID = getMachineIdentifyId();
		// Unsupported systems yield null here and so throw instead of returning false.
		if (Util.isStringNullOrEmpty(identifyID)) {
			AppLogger.error(PCUtil.class, "get machine identify is null or Empty");
			throw new RuntimeException("get machine identify is null or Empty.");
		}
				
		AppLogger.info(PCUtil.class, "machine identify id:" + DESUtils.encrypt(identifyID));
		if (name.equals(identifyID)) {
			updateCacheDeviceId(identifyID);
			return true;
		}
		return false;
	}

	public static void isNodeReachable(String url, Callback callback) {
		// Asynchronous: returns at once, and OkHttp delivers the outcome to callback on its own
		// thread, with a 1s connect timeout and 3s for read and write.
		Request.Builder builder= new Request.Builder();
		Request request = builder.url(url).get().build();
		OkHttpClient.Builder okHttpBuilder = HttpClient.getInstance().newBuilder();
		int timeout = 1;
		okHttpBuilder.connectTimeout(timeout, TimeUnit.SECONDS)
                .readTimeout(3,TimeUnit.SECONDS).writeTimeout(3, TimeUnit.SECONDS);
		OkHttpClient okHttpClient =okHttpBuilder.build();
		Call call = okHttpClient.newCall(request);
		call.enqueue(callback);
	}
	
	public static String getCacheDeviceId() {
		// A missing, empty or blank stored value means no cache and gives null; otherwise the
		// stored text is decrypted.
		String deviceId = Util.getPropertie("device_id", "");
		if ((deviceId == null) || deviceId.trim().length() < 1) {
			return null;
		}
		return DESUtils.decrypt(deviceId);
	}
	
	public static void updateCacheDeviceId(String deviceId) {
		// Blank IDs are ignored, so a failed lookup cannot replace the cache with empty text.
		if ((deviceId == null) || deviceId.trim().length() < 1) {
			return;
		}
		Util.setPropertie("device_id", DESUtils.encrypt(deviceId));
	}

	public synchronized static ExecutorService getCachedThreadPool() {
		// Because the method is synchronized, the null check and the creation happen together, so
		// one pool is created on the first call and reused afterwards.
		if (mCacheThreadPool == null) {
			synchronized (PCUtil.class) {
				mCacheThreadPool = Executors.newCachedThreadPool();
			}
		}
		return mCacheThreadPool;
	}
}
