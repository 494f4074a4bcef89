/*
 * Checks a version server for a newer client build, then downloads, verifies and unpacks the
 * package. checkUpdate sends the local version, OS, stage and language as request headers, and
 * handleVersionResponse turns a zero result code into a VersionData that carries the local
 * version, which needUpgrade then classifies. download streams the file named by the URL's last
 * path segment into a directory on an OkHttp callback thread, reports through OnDownloadListener,
 * and finally compares getFileMD5 of the saved file with the expected hash. unzipUpgradeJar
 * extracts the package beside itself. Release builds resolve the version host through addresses
 * listed in app.properties when any are present.
 */
package com.yy.pm.upgrade.util_pc_android;

import com.yy.pm.gen.BuildConfig;
import com.yy.pm.utils.AppLogger;
import com.yy.pm.utils.PCUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dns;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class NewUpgradeUtil {

  /**
   * Release builds pick between these two endpoints by the beta flag; all other builds use the two
   * test-host endpoints below in the same way.
   */
  private static final String VPN_VERSION_URL_RELEASE =
      "https://ovpn.corp.example/api_ext/ovpn/checkversion";
  private static final String VPN_VERSION_URL_TEST =
    "https://ovpn.corp.example/api_ext/ovpn/checkversion_test";
  private static final String TEST_VPN_VERSION_URL_RELEASE =
      "https://ovpn-test.corp.example/api_ext/ovpn/checkversion";
  private static final String TEST_VPN_VERSION_URL_BETA =
      "https://ovpn-test.corp.example/api_ext/ovpn/checkversion_test";

  private static final String TAG = "NewUpgradeUtil";

  private static final String UPGRADE_ZIP = "upgrade.zip";
  public static final String YYVPN_JAR_PREFIX = "yyvpn.jar";

  /**
   * Shared client: download always uses it directly, while checkUpdate derives a copy with custom
   * DNS for release builds.
   */
  private static OkHttpClient okHttpClient = new OkHttpClient.Builder().build();

  /**
   * Result of needUpgrade.
   */
  public static enum UPGRADE_LEVEL {
    ForceUpgrade, // 必须升级
    LowerVersionUpgrade, // 选择性升级
    NoNeed, // 不需要升级
  }

  /**
   * Callbacks for download, invoked on the HTTP client's callback thread rather than the caller's
   * thread.
   */
  public interface OnDownloadListener {

    // 下载进度:onDownloading(progress,curmb,totalmb) progress
    // (0,100);curmb:已下载兆数;totalmb:总兆数
    void onDownloading(int progress, float curmb, float totalmb);

    // 下载完成,参数为文件saveFile的完整路径
    void onDownloadSuccess(String apkAbsolutePath);

    // 下载失败
    void onDownloadFailed(String errorDesc);
  }

  /**
   * Builds a plain GET; each map entry becomes one header, and a null or empty map leaves the
   * request without extra headers.
   */
  private static Request createCheckVersionRequest(String url, HashMap<String, String> extraInfo) {
    Request.Builder builder = new Request.Builder();
    if (extraInfo != null && !extraInfo.isEmpty()) {
      Headers.Builder headerBuilder = new Headers.Builder();
      for (String key : extraInfo.keySet()) {
        headerBuilder.add(key, extraInfo.get(key));
      }
      Headers reqHeaders = headerBuilder.build();
      builder.headers(reqHeaders);
    }
    return builder.url(url).get().build();
  }

  /**
   * Parses the envelope {code, message, data}. Returns null when code is not 0 (negative codes are
   * logged as errors, positive ones as debug), when data cannot be parsed, or on any JSON error.
   * Otherwise the record gets localVersion as its current version so needUpgrade can compare the
   * two.
   */
  private static VersionData handleVersionResponse(String localVersion, String versionResult) {
    VersionData verData = null;
    try {
      JSONObject jsonObject = new JSONObject(versionResult);
      int code = jsonObject.getInt("code");
      String message = jsonObject.getString("message");
      if (code < 0) {
        AppLogger.e(
            TAG,
            String.format("code:%d, message:%s", code, message));
        return verData;
      }
      if (code != 0) {
        AppLogger.d(TAG,
            String.format("code:%d, message:%s", code,
                message));
        return verData;
      }

      verData = VersionData.generaVersionData(jsonObject.getJSONObject("data").toString());
      if (verData != null) {
        verData.setCurVersion(localVersion);
      } else {
        AppLogger.e(TAG,
            String.format("generage version data fail from string:%s", jsonObject.getString("data")));
      }

    } catch (Exception e) {
      AppLogger.e(TAG,
          String.format("version str: %s, err_msg:%s", versionResult, e.getMessage()));
    }
    return verData;
  }

  /**
   * Blocking call that returns null on any HTTP, network or parse failure. Any OS that is not Mac
   * reports itself as "windows".
   */
  public static VersionData checkUpdate(String curVersion, boolean isBeta) {
    VersionData versionData = null;
    String clientType = "windows";
    if (isMac()) {
      clientType = "mac";
    }

    HashMap<String, String> headers = new HashMap<>();
    headers.put("local-version", curVersion);
    headers.put("local-os", clientType);
    headers.put("stage", "2");
    headers.put("lang", Locale.getDefault().getLanguage());
    OkHttpClient okHttpClient = null;
    String url = null;
    if (BuildConfig.isReleaseBuild()) {
      url = VPN_VERSION_URL_RELEASE;
      if (isBeta) {
        url = VPN_VERSION_URL_TEST;
      }
      // Derived from the shared client so that only name resolution differs.
      OkHttpClient.Builder okHttpBuilder = NewUpgradeUtil.okHttpClient.newBuilder();
      okHttpBuilder.dns(new Dns() {
        @Override
        public List<InetAddress> lookup(String hostname) throws UnknownHostException {
          // Configured addresses take precedence; system DNS is used when none are configured or
          // none of them parse.
          List<String> ipList = getIPForOvpnYYCom();
          if (ipList == null || ipList.isEmpty()) {
            return Dns.SYSTEM.lookup(hostname);
          } else {
            List<InetAddress> inetAddresses = new ArrayList<>();
            // Each unparseable entry is skipped on its own, so one bad entry does not discard the
            // rest.
            ipList.forEach(ip -> {
              try {
                inetAddresses.add(InetAddress.getByName(ip));
              } catch (UnknownHostException e1) {
                e1.printStackTrace();
              }
            });
            if (inetAddresses.isEmpty()) {
              return Dns.SYSTEM.lookup(hostname);
            } else {
              return inetAddresses;
            }
          }
        }
      });
      okHttpClient = okHttpBuilder.build();
    } else {

      url = TEST_VPN_VERSION_URL_RELEASE;
      if (isBeta) {
        url = TEST_VPN_VERSION_URL_BETA;
      }
      okHttpClient = NewUpgradeUtil.okHttpClient;
    }
    Request request = createCheckVersionRequest(url, headers);
    Response response = null;
    try {
      response = okHttpClient.newCall(request).execute();

      // The body is read before the status check, so it is consumed in both cases; the finally
      // block closes the response either way.
      String responseString = response.body().string();
      if (response.isSuccessful()) {
        versionData = handleVersionResponse(curVersion, responseString);
      } else {
        AppLogger.error(NewUpgradeUtil.class, "Failed to check update:" + url);
      }
    } catch (Exception e) {
      e.printStackTrace();
      AppLogger.error(NewUpgradeUtil.class, "Failed to check update:" + e.getMessage());
    } finally {
      if (response != null) {
        response.close();
      }
    }
    return versionData;
  }


  // 1.读取app.properties中的信息.
  // 2.提取ip(多个用逗号分割)
  private static List<String> getIPForOvpnYYCom() {
    // Returns null when the file is missing or unreadable or ovpn_ip is empty. Entries are kept
    // exactly as split on commas, without trimming. Windows reads from the user app-data
    // directory; other systems read from the folder holding the running code.
    Properties appProps = new Properties();
    String appConfigPath = null;
    if (isWindows()) {
      appConfigPath = PCUtil.getUserAppDataDir() + File.separatorChar + "app.properties";
    } else {
      appConfigPath = getTargetFolder() + File.separatorChar + "app.properties";
    }
    try (FileInputStream in = new FileInputStream(appConfigPath)) {
      appProps.load(in);
      String ipStr = appProps.getProperty("ovpn_ip");
      if (ipStr == null || ipStr.isEmpty()) {
        return null;
      }
      List<String> ipList = new ArrayList<>();
      for (String ip : ipStr.split(",")) {
        ipList.add(ip);
      }
      return ipList;
    } catch (Exception e) {
      String str = String.format("Failed to load app.properties: %s", appConfigPath);
      AppLogger.e("getIPForOvpnYYCom Fail:", str);
    }
    return null;
  }

  /**
   * ForceUpgrade wins regardless of version. Otherwise only string equality is tested, so any
   * difference, higher or lower, yields LowerVersionUpgrade. Example: current "1.0.3", new
   * "1.0.2", not forced gives LowerVersionUpgrade.
   */
  public static UPGRADE_LEVEL needUpgrade(VersionData versionData) {
    String newVersion = versionData.getNewVersion();
    String currentVersion = versionData.getCurVersion();
    if (versionData.mForceUpgrade) {
      return UPGRADE_LEVEL.ForceUpgrade;
    } else {
      if (!currentVersion.equals(newVersion)) {
        return UPGRADE_LEVEL.LowerVersionUpgrade;
      } else {
        return UPGRADE_LEVEL.NoNeed;
      }
    }
  }

  // 从路径中截取字符串作为文件名称
  private static String getNameFromUrl(String url) {
    // Example: "a/b/upgrade.zip" gives "upgrade.zip"; with no slash lastIndexOf returns -1 and the
    // whole string is kept. A query string stays part of the name.
    return url.substring(url.lastIndexOf("/") + 1);
  }

  // 生成文件的MD5码值
  public static String getFileMD5(File file) {
    // Returns null for a missing path or a directory, and also when reading fails.
    if (!file.isFile()) {
      return null;
    }

    MessageDigest digest = null;
    byte[] buffer = new byte[1024];
    int len;
    try (FileInputStream in = new FileInputStream(file)) {
      // 采用32位的MD5文件校验.
      digest = MessageDigest.getInstance("MD5");
      while ((len = in.read(buffer, 0, 1024)) != -1) {
        digest.update(buffer, 0, len);
      }
    } catch (Exception e) {

      return null;
    }
    byte[] by = digest.digest();
    StringBuffer sbf = new StringBuffer();
    for (int j = 0; j < by.length; j++) {
      // 由字节码生成16进制格式
      int i = by[j];
      // Negative bytes shifted into 128..255 already give two hex digits, and 0..15 need a leading
      // zero, so the result is always 32 lowercase hex characters. Example: 0x0A gives "0a", and
      // -1 becomes 255, giving "ff".
      if (i < 0) {
        i += 256;
      } else if (i < 16) {
        sbf.append("0");
      }
      sbf.append(Integer.toHexString(i));
    }
    return sbf.toString();
  }

  /**
   * Returns at once and the transfer runs asynchronously. Results reach the listener through
   * onDownloading, onDownloadSuccess or onDownloadFailed.
   */
  public static void download(final String url, String serverMD5, String saveDir,
      final OnDownloadListener listener) {

    File dirFile = new File(saveDir);
    if (!dirFile.isDirectory() || !dirFile.exists()) {
      AppLogger.e(TAG, "Save dir not exist.");
      if (listener != null) {
        listener.onDownloadFailed("本地下载目录不存在");
        return;
      }
    }

    final Request request = new Request.Builder().url(url).build();
    final Call call = okHttpClient.newCall(request);
    call.enqueue(new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        AppLogger.e(TAG, "Failed to download:" + e.getMessage());
        if (listener != null) {
          listener.onDownloadFailed("请求下载资源失败");
        }
      }

      @Override
      public void onResponse(Call call, Response response) throws IOException {
        InputStream is = null;
        byte[] buf = new byte[2048];
        int len = 0;
        FileOutputStream fos = null;
        try {
          if (!response.isSuccessful()) {
            AppLogger.e(TAG, "Failed to download, http code:" + response.code());
            if (listener != null) {
              listener.onDownloadFailed("请求下载资源失败");
            }
            return;
          }
          is = response.body().byteStream();
          // contentLength is -1 when the server sends no length. Example for totalMB: 5,400,000
          // bytes is about 5.15 MB, which rounds half-up to 5.1.
          long total = response.body().contentLength();

          // 保留一位小数，并且得到其float值
          float totalMB = new BigDecimal(
              (total * 1.0f) / (1024.0f * 1024.0f))
              .setScale(1, BigDecimal.ROUND_HALF_UP)
              .floatValue();
          // An existing file with the same name is overwritten.
          File file = new File(saveDir, getNameFromUrl(url));
          fos = new FileOutputStream(file);
          long sum = 0;
          int preProgress = 0;
          while ((len = is.read(buf)) != -1) {
            fos.write(buf, 0, len);
            sum += len;
            // An unknown length (-1) gives no progress until the download ends.
            int progress = total > 0 ? (int) (sum * 1.0f / total * 100) : 0;
            // A callback fires only when the whole percentage changes, so a download gives at most
            // about 100 of them. Example: with a total of 2,097,152 bytes and 1,048,576 read,
            // progress is 50 and curMB is 1.0.
            if (preProgress == progress) {
              continue;
            }
            preProgress = progress;
            // 保留一位小数，并且得到其float值
            float curMB = new BigDecimal(
                (sum * 1.0f) / (1024 * 1024.0f))
                .setScale(1, BigDecimal.ROUND_HALF_UP)
                .floatValue();
            // 下载中
            if (listener != null) {
              listener.onDownloading(progress, curMB, totalMB);
            }
          }
          // Flushing first makes getFileMD5 read back the complete file. The comparison is
          // case-sensitive against that lowercase hex string.
          fos.flush();
          String localMd5 = getFileMD5(file);
          if (!localMd5.equals(serverMD5)) {
            if (listener != null) {
              listener.onDownloadFailed("md5校验失败");
            }
            return;
          }
          // 下载完成
          if (listener != null) {
            listener.onDownloadSuccess(file.getAbsolutePath());
          }
        } catch (Exception e) {
          AppLogger.e(
              TAG, "Failed to handle download result:" + e.getMessage());
          if (listener != null) {
            listener.onDownloadFailed("下载中断");
          }
        } finally {
          // The response, stream and file are closed in every outcome, including the early return
          // for a failed status.
          try {
            if (response != null) {
              response.close();
            }
            if (is != null) {
              is.close();
            }
            if (fos != null) {
              fos.close();
            }
          } catch (IOException e) {
          }
        }
      }
    });
  }

  /**
   * Extracts into the zip's own directory. Extraction errors are only logged, and the result of
   * getMainUIJar is returned either way.
   */
  public static String unzipUpgradeJar(String fullZipPath) {
    File file = new File(fullZipPath);
    String saveDir = file.getParent();
    try {
      UnzipFile.unzip(fullZipPath, saveDir);
    } catch (Exception e) {
      AppLogger.e(TAG, "Failed to unzipUpgradeJar.");
    }
    return UnzipFile.getMainUIJar();
  }


  /**
   * Returns the directory holding the running jar, or the code-source directory itself, always
   * ending in a separator; returns null if the location is not a valid URI.
   */
  public static String getTargetFolder() {

    try {
      String path = new File(
          NewUpgradeUtil.class.getProtectionDomain().getCodeSource().getLocation().toURI())
          .getPath();
      int lastIndex = -1;
      // Example: "/opt/app/lib/x.jar" becomes "/opt/app/lib/", while a classes directory
      // "/opt/app/classes" becomes "/opt/app/classes/".
      if (path.contains(".jar")) {
        lastIndex = path.lastIndexOf(File.separator);
      }
      if (lastIndex > 0) {
        path = path.substring(0, lastIndex + 1);
      } else {
        path += File.separator;
      }
      return path;
    } catch (URISyntaxException e) {
      AppLogger.e(NewUpgradeUtil.class.getSimpleName(),
          "Failed to get target folder: " + e.getMessage());
    }
    return null;
  }

  /**
   * Both checks match on the prefix of the os.name property.
   */
  public static boolean isMac() {
    String os = System.getProperty("os.name");
    return os.startsWith("Mac");
  }

  public static boolean isWindows() {
    String os = System.getProperty("os.name");
    return os.startsWith("Windows");
  }

  /**
   * Manual check: queries the beta endpoint with a fixed version, prints the verdict, then unpacks
   * upgrade.zip from the target folder.
   */
  public static void main(String[] args) {

    String localVersion = "1.0.3";
    VersionData verData = NewUpgradeUtil.checkUpdate(localVersion, true);

    System.out.println(verData);
    if (verData == null) {
      System.out.println("check update failed");
    } else if (localVersion.equals(verData.getNewVersion())) {
      System.out.println("same version");
    } else {
      System.out.println("need to upgrade");
    }

    String saveDir = NewUpgradeUtil.getTargetFolder();
    String srcFile = saveDir + File.separator
        + UPGRADE_ZIP;

    NewUpgradeUtil.unzipUpgradeJar(srcFile);
  }
}
