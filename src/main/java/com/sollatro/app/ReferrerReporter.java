/*
 * Collects install-attribution data on a background thread and posts it as form fields to a fixed
 * ad-server endpoint, one request per reporting step. Callers use the shared instance: they call
 * setContext, setReferer and setNewWays before execute, and setUserId later from another thread.
 * checkAndSendData reads the advertising id once, then polls once a second, sending step 1 at once
 * and a final step 4 after a user id appears. Each step goes through sendData to postRequest,
 * which encodes the fields, posts them and hands the reply to a logging callback.
 */
package com.sollatro.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

public class ReferrerReporter extends AsyncTask<Void, Integer, Integer> {

    /**
     * One shared task; an AsyncTask can be executed only once, so a second execute on this
     * instance throws IllegalStateException.
     */
    private static ReferrerReporter instance = null;

    /**
     * Must be set before execute. The advertising-id lookup dereferences it outside the narrow
     * catches, so a null here ends the run in the outer catch before any request is sent.
     */
    private Context context = null;

    private Boolean contextSet = false;

    private String referer = "";

    /**
     * Empty until setUserId is called; any non-empty value tells the loop to send the last step
     * and stop. It is compared with equals, so a null here throws and ends polling in the outer
     * catch.
     */
    private String userId = "";

    /**
     * Starts false and has no setter here. When true, the loop sends step 2 if step 1 found no
     * IMEI, then step 3 as soon as an IMEI is readable.
     */
    private Boolean retryOnEmpty = false;
    private Boolean newWays = false;

    public Boolean getContextSet() {
        return contextSet;
    }

    ReferrerReporter() {

    }

    public static ReferrerReporter getInstance() {
        if (instance == null) {
            instance = new ReferrerReporter();
        }
            return instance;
    } //getInstance

    /**
     * Set-once: the first non-null context wins, and later calls with another context are ignored.
     */
    public void setContext(Context context) {
        if (!this.contextSet && context != null) {
            this.context = context;
            this.contextSet = true;
        }
    }

    @Override
    protected void onPreExecute() {
        Log.d("s2sReferrerReceiver", "onPreExecute");
    }

    @Override
    protected Integer doInBackground(Void... params) {
        Log.d("s2sReferrerReceiver", "doInBackground");

        checkAndSendData();

        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        Log.d("s2sReferrerReceiver", "onProgressUpdate");
    }

    @Override
    protected void onPostExecute(Integer result) {
        Log.d("s2sReferrerReceiver", "onPostExecute");
    }

    /**
     * "imei1:<slot 0>&imei2:<slot 1>&imei:<device id>", read where READ_PHONE_STATE is granted;
     * otherwise the null forms, which the loop treats as unusable.
     */
    private String getImeiInfo() {
        String imei1 = null, imei2 = null, imei = null;
        try {
            if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                imei1 = tm.getImei(0);
                imei2 = tm.getImei(1);
                imei = tm.getDeviceId();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "imei1:" + imei1 + "&imei2:" + imei2 + "&imei:" + (imei == null ? "" : imei);
    }

    private void checkAndSendData() {
        Log.d("s2sReferrerReceiver", "checkAndSendDataToServer");
        try {

			String advertId = null;

			// 获取google play service的Advertising ID
			AdvertisingIdClient.Info adInfo = null;
			try {
				// Play services failures leave adInfo null; the NullPointerException from getId is
				// then caught, so advertId stays null and the steps are still sent.
				adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
			} catch (GooglePlayServicesNotAvailableException e) {
				e.printStackTrace();
			} catch (GooglePlayServicesRepairableException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				advertId = adInfo.getId();
			}catch (NullPointerException e) {
				e.printStackTrace();
			}

			Log.d("s2sReferrerReceiver", " advertId : " + advertId);


			String imeiInfo = "";
			Boolean userIdIsOK = false;
			Boolean imeiIsOK = false;

			// counter is both the step number sent and the loop state. Trace with retryOnEmpty
			// false: pass 1 sends step 1 at once and counter becomes 2. Each later pass sleeps a
			// second and, while userId is empty, hits the counter == 2 continue without changing
			// counter. Once a user id appears, counter jumps to 4, step 4 is sent and the loop
			// breaks.
			Integer counter = 1;
			// Polls once a second until a step may be sent; stops after the user id is known
			while (true) {

				if (counter != 1) {
					Thread.sleep(1000);
				}

				userIdIsOK = !userId.equals("");

                Log.d("s2sReferrerReceiver", "doInBackground UserId:" + userId);

				if (!userIdIsOK) {

                    // The IMEI is only read while no user id is known. Step 4 sends whatever the
                    // previous pass read, or "" if the user id was already set on the first pass.
                    imeiInfo = getImeiInfo();

					// True when either slot IMEI is non-null or the device id is non-empty.
					imeiIsOK = !(imeiInfo.equals("imei1:null&imei2:null") || imeiInfo.equals("") || imeiInfo.equals("imei1:null&imei2:null&imei:"));

					if (counter == 2 && !retryOnEmpty) {
						continue;
					}

					// With retryOnEmpty true, counter 3 is held here, re-reading the IMEI each
					// second until one is readable. Counter 4 is then held by the next check until
					// the user id arrives.
					if (counter > 2 && !imeiIsOK) {
						continue;
					}

					if (counter > 3) {
						continue;
					}
				}
				else {
					counter = 4;
				}

				String packageName;
				String appVersion;

				try {

					packageName = context.getPackageName();
					PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
					appVersion = packageInfo.versionName; // versionName

				}
				catch(Exception e){
					appVersion = null;
				}

				String osVersion = Build.VERSION.RELEASE; // os
				String sdkVersion = appVersion;

				HashMap<String, String> param = new HashMap<String, String>();

				param.put("referer", this.referer);
				param.put("aid", advertId);
				param.put("rdid", "");
				param.put("imeiInfo", imeiInfo);
				param.put("app_version", appVersion);
				param.put("os_version", osVersion);
				param.put("sdk_version", sdkVersion);
				param.put("step", counter.toString());
				param.put("user_id", userId);
				param.put("model", Build.MODEL);
				param.put("new_ways", newWays.toString());

				Log.d("s2sReferrerReceiver", "sendDataToServer step:" + counter.toString());
				sendData(param);

				// Example with retryOnEmpty true and an IMEI already readable: counter goes 1 to 2
				// here, then to 3 below, so step 2 is skipped and the next pass tries step 3.
				if (counter == 1 && imeiIsOK && retryOnEmpty) {
					counter++;
				}

				counter++;

				if (userIdIsOK) {
					break;
				}
			}

           
        } catch (Exception e) {
            // Catches InterruptedException from the sleep and any runtime failure; either one ends
            // polling for good, but the campaign-source extraction below still runs.
            e.printStackTrace();
        }


        extractCampaignSource(referer);

    }

	private void sendData(final HashMap<String, String> param) {
		try {
			Log.d("s2sReferrerReceiver", "sendDataToServer :" + param.toString());
			
			String serverUrl = "https://ad.adserver.example/threepoker/Application/api.ad.php?m=Googlead&a=akapp";
			postRequest(serverUrl, param, new ResponseCallback() {
				
				@Override
				public void onResponse(int status, String data) {
					Log.d("s2sReferrerReceiver","OnResponse: " + data);
				}
			});

		} catch (Exception e) {
			Log.e("s2sReferrerReceiver", e.getMessage().toString());
		}
	}

    /**
     * Returns the text after the first "utm_source=" up to the next "&" or the end of the string.
     * Only if that key is absent does it look for "campaignid=" the same way, and it returns ""
     * when neither is present. Example: "utm_source=google-play&utm_medium=organic" gives
     * "google-play", and "campaignid=42" gives "42".
     */
    private String extractCampaignSource(String referer) {

        String campaignSource = "";

        if (referer.indexOf("utm_source=") != -1) {
            if (referer.indexOf("&", referer.indexOf("utm_source=")) != -1) {
                Integer startPos = referer.indexOf("utm_source=");
                String searchFrom = "utm_source=";
                campaignSource = referer.substring(startPos + searchFrom.length(), referer.indexOf("&", startPos));
            } else {
                campaignSource = referer.substring(referer.indexOf("utm_source=") + "utm_source=".length(), referer.length());
            }
        } else if (referer.indexOf("campaignid=") != -1) {
            if (referer.indexOf("&", referer.indexOf("campaignid=")) != -1) {
                Integer startPos = referer.indexOf("campaignid=");
                String searchFrom = "campaignid=";
                campaignSource = referer.substring(startPos + searchFrom.length(), referer.indexOf("&", startPos));
            } else {
                campaignSource = referer.substring(referer.indexOf("campaignid=") + "campaignid=".length(), referer.length());
            }
        }

        return campaignSource;
    }

    /** The game sets the id after login; the loop then sends its final step. */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

	public void setNewWays(boolean newWays) {
		this.newWays = newWays;
	}

	/* 统一请求 */
	private void postRequest(final String urlStr, final HashMap<String, String> param,final ResponseCallback callback) {
		// Blocking POST with 5-second connect and read timeouts. The callback receives the HTTP
		// status, plus the body only for 200 and an empty string otherwise. It is skipped entirely
		// when any step throws, for example on a timeout.
		try {

			StringBuilder sb = new StringBuilder();
			int i = 0;
			// The body is form-encoded in HashMap iteration order. Values are URL-encoded as
			// UTF-8; keys are not. A null value, such as a missing advertising id, is sent empty.
			for (String key : param.keySet()) {
				if (i > 0) {
					sb.append("&");
				}
				sb.append(String.format("%s=%s", key, URLEncoder.encode(param.get(key) == null ? "" : param.get(key), "utf-8")));
				i++;
			}

			String pars = sb.toString();

			Log.d("s2sReferrerReceiver", "requestPost-param: " + pars);

			// After URL-encoding, the values are ASCII and the keys are ASCII literals, so the
			// platform default charset gives the same bytes as UTF-8.
			byte[] data = pars.getBytes();

			URL url = new URL(urlStr);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);

			conn.setDoOutput(true);// 允许对外传输数据
			conn.setDoInput(true);// 允许输入数据
			conn.setUseCaches(false);// 不使用缓存
			conn.setRequestMethod("POST");
			conn.setInstanceFollowRedirects(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.connect();
			// 向服务器写数据
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			dos.write(data);
			dos.flush();
			dos.close();

			String resultStr = "";
			int res = conn.getResponseCode();
			if (res == HttpURLConnection.HTTP_OK) {
				InputStream is = conn.getInputStream();
				resultStr = readStream(is);
				Log.i("s2sReferrerReceiver", "requestPost: data=" + resultStr);
			} else {
				Log.e("s2sReferrerReceiver", "requestPost: error=" + urlStr);
			}

			callback.onResponse(conn.getResponseCode(),resultStr);

			conn.disconnect();

		} catch (Exception e) {
			Log.e("s2sReferrerReceiver", e.toString());
		}
	}

	/**
	 * 读取流数据
	 */
	public String readStream(InputStream in) {
		// Reads to the end of the stream in 1024-byte chunks, closes the input and decodes with
		// the platform default charset; a read error returns null instead of throwing.
		try {
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = in.read(buffer)) != -1) {
				outStream.write(buffer, 0, len);
			}
			outStream.close();
			in.close();
			byte[] data = outStream.toByteArray();// 网页的二进制数据
			return new String(data);
		} catch (Exception e) {
			Log.e("s2sReferrerReceiver", e.toString());
			return null;
		}
	}


}
