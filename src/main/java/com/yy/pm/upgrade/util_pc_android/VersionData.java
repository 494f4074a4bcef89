/*
 * Holds one version record: the advertised version, change log, force flag, file MD5 and download
 * URL parsed from the server JSON, plus the local version, which the parser leaves unset.
 * generaVersionData returns null when any of the five keys is missing or has the wrong type, so a
 * non-null result always has all five fields filled.
 */
package com.yy.pm.upgrade.util_pc_android;

import org.json.JSONObject;

// 版本信息
public class VersionData {

  public static VersionData generaVersionData(String versionJsonString) {
    JSONObject data;
    try {
      data = new JSONObject(versionJsonString);
      VersionData verData = new VersionData();
      verData.setNewVersion(data.getString("new_version"));
      verData.setChangeLog(data.getString("change_log"));
      // The JSON key is force_update, not force_upgrade.
      verData.setForceUpgrade(data.getBoolean("force_update"));
      verData.setMd5(data.getString("file_md5"));
      verData.setDownloadUrl(data.getString("download_url"));
      return verData;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Not in the server JSON; handleVersionResponse fills it after parsing, and needUpgrade compares
   * it with mNewVersion.
   */
  String mCurVersion;
  String mNewVersion; // 新版本号
  String mChangeLog; // 新版本更改说明
  boolean mForceUpgrade; // 是否强制更新
  String md5; // 下载文件的md5 校验码
  String mDownloadUrl; // 下载路径

  public String getCurVersion() {
    return mCurVersion;
  }

  public void setCurVersion(String version) {
    this.mCurVersion = version;
  }

  public String getNewVersion() {
    return mNewVersion;
  }

  public void setNewVersion(String mVersion) {
    this.mNewVersion = mVersion;
  }

  public String getChangeLog() {
    return mChangeLog;
  }

  public void setChangeLog(String mChangeLog) {
    this.mChangeLog = mChangeLog;
  }

  public boolean isForceUpgrade() {
    return mForceUpgrade;
  }

  public void setForceUpgrade(boolean mForceUpgrade) {
    this.mForceUpgrade = mForceUpgrade;
  }

  public String getMd5() {
    return md5;
  }

  public void setMd5(String md5) {
    this.md5 = md5;
  }

  public String getDownloadUrl() {
    return this.mDownloadUrl;
  }

  public void setDownloadUrl(String mDownloadUrl) {
    this.mDownloadUrl = mDownloadUrl;
  }

  @Override
  public String toString() {
    // Includes every field, so printing a record in main shows both versions side by side.
    return "VersionData [mNewVersion=" + mNewVersion + ", mCurVersion=" + mCurVersion
        + ", mChangeLog=" + mChangeLog + ", mForceUpgrade=" + mForceUpgrade + ", md5=" + md5
        + ", mDownloadUrl=" + mDownloadUrl + "]";
  }

}
