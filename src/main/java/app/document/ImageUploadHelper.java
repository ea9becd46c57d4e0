/*
 * Sends PNG files from the app's external files directory to the hub server as multipart POST
 * requests. The requests are built with MultipartRequest and added to VolleyRequestHelper's
 * default queue. Each upload method first checks that the file exists, then builds a URL from
 * FoboApplication.hubBaseUrl plus query parameters, and reports the outcome later through a
 * listener callback. uploadImage and uploadAttachment turn a JSON body with success, message and
 * link fields into a status code, message and link for UploadResultListener. uploadGroupRideImage
 * routes each outcome to one of GroupRideUploadListener's four callbacks. uploadImageWithSizeCheck
 * logs a file size and then hands the same arguments to uploadImage.
 */
package app.document;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ImageUploadHelper {

    public static String TAG = "UploadImageHelper";


    /**
     * The size is read from tempImageName with ".png" appended and only logged, never compared
     * with a limit. uploadImage then looks the file up by tempImageName exactly as given.
     */
    public static void uploadImageWithSizeCheck(final Context context, String token, String key, final String fileName, String tempImageName, final UploadResultListener listener) {
        File photoFile = new File(FoboApplication.instance.getExternalFilesDir(null),tempImageName + ".png");

        // Integer division truncates, so a file of 1,572,864 bytes gives 1536 KB and then 1 MB,
        // and anything under 1,048,576 bytes logs as 0 MB.
        long sizeMB = (photoFile.length() / 1024) / 1024;
        long sizeByte= photoFile.length();
        Log.e(TAG, "check File Size: " + sizeMB + " mb");
        Log.e(TAG, "check File Size: " + sizeByte + " bytes");

        uploadImage(context, token, key, fileName, tempImageName, listener);

    }


    /**
     * Results reach the listener as 200 with message and link on success, 400 with the server
     * message when success is false, the real HTTP status with the raw error body, or 500 or 502
     * with empty strings.
     */
    public static void uploadAttachment(final Context context, String token, String logId, String id, String COMMON_ID, String tempImageName, final UploadResultListener listener) {

        String urlVersion2 = "/v1/support-attachment";
                final String url = FoboApplication.hubBaseUrl + urlVersion2 + "?token=" + token
                + "&log=" + logId
                + "&id=" + id ;


        // The name is used without adding an extension, so the caller must pass the full file
        // name.
        File file = new File(FoboApplication.instance.getExternalFilesDir(null), tempImageName);

        // When the file is missing, no request is sent and the listener gets 502 at once.
        if (file.exists()) {

            Log.e(TAG, "uploadAttachmentToServer: " + FoboApplication.hubBaseUrl + urlVersion2);

            VolleyRequestHelper.prepareContext(context);

            // 1 is the POST method
            MultipartRequest multipartRequest = new MultipartRequest(1, url, new Response.Listener() {

                @Override
                public void onResponse(Object response) {
                    // The cast assumes MultipartRequest delivers the raw NetworkResponse; any
                    // other object would throw ClassCastException here.
                    parseResponse((NetworkResponse) response);
                }

                public void parseResponse(NetworkResponse response) {

                    try {

                        // new String(byte[]) decodes the body with the platform default charset,
                        // unlike the error path, which honours the Content-Type charset.
                        JSONObject temp = new JSONObject(new String(response.data));

                        // getBoolean and getString throw JSONException when a field is missing.
                        // For example, {"success":true,"message":"ok"} with no link ends in the
                        // catch below and reports 500.
                        boolean successResult = temp.getBoolean("success");
                        String message = temp.getString("message");

                        if (successResult) {

                            String link = temp.getString("link");
                            listener.onUploadResult(200, message, link);

                        } else {

                            // The HTTP status here was a success, so 400 is a synthesized code
                            // meaning the server answered with success set to false.
                            listener.onUploadResult(400, message, "");
                        }

                    } catch (JSONException je) {

                        je.printStackTrace();
                        listener.onUploadResult(500, "", "");
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                    // With error.networkResponse null there is no status to report, so 500 is used with empty
                    // strings.
                    if (error.networkResponse != null) {

                        // For an HTTP error, the status code is passed through and the whole
                        // decoded body goes into the message argument, not just its message field.
                        int ResponseCode = error.networkResponse.statusCode;

                        try {

                            // parseCharset takes the charset from the Content-Type header and
                            // falls back to utf-8 when none is given.
                            String json = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers, "utf-8"));
                            Log.e(TAG, "onErrorResponse: ResponseCode = " + ResponseCode + ", JSON = " + json);
                            listener.onUploadResult(ResponseCode, json, "");

                        } catch (Exception je) {

                            je.printStackTrace();
                            listener.onUploadResult(500, "", "");
                        }

                    } else {

                        listener.onUploadResult(500, "", "");
                    }

                }
            }) {

                @Override
                protected Map getByteData() {

                    // The part is stored under the form key "file", while uploadImage and
                    // uploadGroupRideImage use "image". The FilePart is built from COMMON_ID here.
                    MultipartRequest.FilePart image = new MultipartRequest.FilePart(COMMON_ID);
                    // getByteData makes a new File each time the body is built rather than reusing
                    // the File checked for existence above.
                    image.setFile(new File(FoboApplication.instance.getExternalFilesDir(null), tempImageName));
                    image.setMimeType("image/png");

                    Map map = new HashMap();
                    map.put("file", image);
                    Log.e(TAG, "getByteData: "+map );

                    return map;
                }
            };

            multipartRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0F)); // 0 is individual timeout
            // This policy replaces the DefaultRetryPolicy set on the line above. Volley reads
            // getCurrentTimeout in milliseconds, so the request may wait 50 seconds. Because retry
            // rethrows, any timeout or failure goes straight to the error listener with no second
            // attempt.
            multipartRequest.setRetryPolicy(new RetryPolicy() {

                @Override
                public int getCurrentRetryCount() {
                    return 50000;
                }

                @Override
                public int getCurrentTimeout() {
                    return 50000;
                }

                @Override
                public void retry(VolleyError error) throws VolleyError {
                    throw error;
                }
            });

            Volley.newRequestQueue(context).stop();
            // The request goes onto the shared default queue, so the method returns at once and
            // the listener is called later from Volley's delivery.
            VolleyRequestHelper.getDefaultRequestQueue(context).add(multipartRequest);
        } else {
            listener.onUploadResult(502, "", "");
        }




    }

    /**
     * key travels as a query parameter, fileName is given to the FilePart, and the file is sent
     * under the form key "image". Status codes follow the same scheme as uploadAttachment.
     */
    public static void uploadImage(final Context context, String token, String key, final String fileName, String tempImageName, final UploadResultListener listener) {

        String urlVersion2 = "/v1/bike/image";
        String url = FoboApplication.hubBaseUrl + urlVersion2 + "?token=" + token
                + "&key=" + key;


        // The name is used as given, with no extension added.
        File file = new File(FoboApplication.instance.getExternalFilesDir(null), tempImageName);

        if (file.exists()) {

            Log.e(TAG, "uploadImagetoServer: " + FoboApplication.hubBaseUrl + urlVersion2);

            VolleyRequestHelper.prepareContext(context);

            final String finalUrl = url;

            // 1 is the POST method
            MultipartRequest multipartRequest = new MultipartRequest(1, finalUrl, new Response.Listener() {

                @Override
                public void onResponse(Object response) {
                    parseResponse((NetworkResponse) response);
                }

                public void parseResponse(NetworkResponse response) {

                    try {

                        // The body is decoded with the platform default charset. A missing success
                        // or message field, or a missing link when success is true, throws
                        // JSONException and reports 500.
                        JSONObject temp = new JSONObject(new String(response.data));

                        boolean successResult = temp.getBoolean("success");
                        String message = temp.getString("message");

                        if (successResult) {

                            String link = temp.getString("link");
                            listener.onUploadResult(200, message, link);

                        } else {

                            // 400 is synthesized here, because the HTTP status itself was a
                            // success.
                            listener.onUploadResult(400, message, "");
                        }

                    } catch (JSONException je) {

                        je.printStackTrace();
                        listener.onUploadResult(500, "", "");
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                    // A VolleyError with no networkResponse, for example when no reply arrived
                    // within the timeout, has no status to forward, so 500 with empty strings is
                    // reported.
                    if (error.networkResponse != null) {

                        int ResponseCode = error.networkResponse.statusCode;

                        try {

                            String json = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers, "utf-8"));
                            Log.e(TAG, "onErrorResponse: ResponseCode = " + ResponseCode + ", JSON = " + json);
                            listener.onUploadResult(ResponseCode, json, "");

                        } catch (Exception je) {

                            je.printStackTrace();
                            listener.onUploadResult(500, "", "");
                        }

                    } else {

                        listener.onUploadResult(500, "", "");
                    }

                }
            }) {

                @Override
                protected Map getByteData() {

                    MultipartRequest.FilePart image = new MultipartRequest.FilePart(fileName);
                    image.setFile(new File(FoboApplication.instance.getExternalFilesDir(null), tempImageName));
                    image.setMimeType("image/png");

                    Map map = new HashMap();
                    map.put("image", image);

                    return map;
                }
            };

            multipartRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0F)); // 0 is individual timeout
            // This replaces the DefaultRetryPolicy just set. It gives a 50-second timeout, and
            // retry rethrows, so a failure is never retried.
            multipartRequest.setRetryPolicy(new RetryPolicy() {

                @Override
                public int getCurrentRetryCount() {
                    return 50000;
                }

                @Override
                public int getCurrentTimeout() {
                    return 50000;
                }

                @Override
                public void retry(VolleyError error) throws VolleyError {
                    throw error;
                }
            });

            Volley.newRequestQueue(context).stop();
            VolleyRequestHelper.getDefaultRequestQueue(context).add(multipartRequest);
        } else {
            // A missing file reports 502 without touching the network.
            listener.onUploadResult(502, "", "");
        }
    }

    /**
     * The token comes from the APP_TOKEN preference instead of a parameter, and key names the
     * FilePart. Each reply ends in exactly one listener callback.
     */
    public static void uploadGroupRideImage(final Context context, String groupId, String key, String imageFileName, final GroupRideUploadListener listener) {

        Log.e(TAG, "uploadImagetoServerGroupRide ");
        Log.e(TAG, "groupId: " + groupId);
        // If no token is stored, this is an empty string and the request is still sent, just with
        // an empty token parameter.
        String token = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String url = FoboApplication.hubBaseUrl + "/v1/bike/group-ride" + "?token=" + token + "&groupId=" + groupId;

        File file = new File(FoboApplication.instance.getExternalFilesDir(null), imageFileName);

        if (file.exists()) {

            Log.e(TAG, "uploadImagetoServer: " + FoboApplication.hubBaseUrl + "/v1/bike/group-ride");

            VolleyRequestHelper.prepareContext(context);


            // 1 is the POST method
            MultipartRequest multipartRequest = new MultipartRequest(1, url, new Response.Listener() {

                @Override
                public void onResponse(Object response) {
                    parseResponse((NetworkResponse) response);
                }

                public void parseResponse(NetworkResponse response) {

                    try {

                        JSONObject temp = new JSONObject(new String(response.data));

                        boolean successResult = temp.getBoolean("success");


                        if (successResult) {

                            // On success nothing from the body is passed on; any link the server
                            // returns is ignored.
                            listener.onSuccess();

                        } else {

                            // The message field is optional here, unlike in uploadImage. Without
                            // it, the localized unexpectedError string is reported.
                            if (temp.has("message")) {

                                String errorMessage = temp.getString("message");
                                listener.onFailure(errorMessage);

                            } else {

                                String errorMessage = FoboApplication.instance.getString(R.string.unexpectedError);
                                listener.onFailure(errorMessage);

                            }
                        }

                    } catch (JSONException je) {

                        je.printStackTrace();
                        String errorMessage = FoboApplication.instance.getString(R.string.unexpectedError);
                        listener.onFailure(errorMessage);
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                    if (error.networkResponse != null) {

                        int ResponseCode = error.networkResponse.statusCode;

                        try {

                            String json = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers, "utf-8"));
                            Log.e(TAG, "onErrorResponse: ResponseCode = " + ResponseCode + ", JSON = " + json);

                            // The body is parsed before the status checks below. So a non-JSON
                            // body, even on 403 or 5xx, throws into the catch and reports
                            // unexpectedError instead of onForbidden or serverSideError.
                            JSONObject jObject = new JSONObject(json);

                            // The order matters: 403 wins, then any status from 500 to 599 gets
                            // the generic server message, and only other statuses use the server's
                            // own message.
                            if(ResponseCode == 403) {

                                listener.onForbidden();

                            }
                            else if(ResponseCode >= 500 && ResponseCode <= 599) {

                                String errorMessage = FoboApplication.instance.getString(R.string.serverSideError);
                                listener.onFailure(errorMessage);

                            } else if(jObject.has("message")) {

                                String errorMessage = jObject.getString("message");
                                listener.onFailure(errorMessage);

                            }
                            else {

                                String errorMessage = FoboApplication.instance.getString(R.string.unexpectedError);
                                listener.onFailure(errorMessage);
                            }

                        } catch (Exception je) {

                            Log.e(TAG, "deleteGroupRideImage: On Catch Error 2, message: "+je.getMessage() );
                            je.printStackTrace();

                            String errorMessage = FoboApplication.instance.getString(R.string.unexpectedError);
                            listener.onFailure(errorMessage);

                        }

                    } else {
                        // No error.networkResponse status is reported as onNoInternetConnection, not as
                        // onFailure.
                        listener.onNoInternetConnection();
                    }
                }

            }) {

                @Override
                protected Map getByteData() {

                    MultipartRequest.FilePart image = new MultipartRequest.FilePart(key);
                    image.setFile(new File(FoboApplication.instance.getExternalFilesDir(null), imageFileName));
                    image.setMimeType("image/png");

                    Map map = new HashMap();
                    // The form key is "image", and the part itself is built from key.
                    map.put("image", image);

                    return map;
                }
            };

            multipartRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0F)); // 0 is individual timeout
            multipartRequest.setRetryPolicy(new RetryPolicy() {

                @Override
                public int getCurrentRetryCount() {
                    return 50000;
                }

                @Override
                public int getCurrentTimeout() {
                    return 50000;
                }

                @Override
                public void retry(VolleyError error) throws VolleyError {
                    throw error;
                }
            });

            Volley.newRequestQueue(context).stop();
            VolleyRequestHelper.getDefaultRequestQueue(context).add(multipartRequest);
        } else {

            // When the file is missing, the failure is reported at once with imageFileNotFound and
            // no request is built.
            listener.onFailure(FoboApplication.instance.getString(R.string.imageFileNotFound));
        }
    }

    /**
     * HTTPResponseCode mixes real HTTP statuses from error replies with the synthesized codes 200,
     * 400, 500 and 502. errorMessage also carries the server message on success. imageLink is
     * empty in every case except 200.
     */
    public interface UploadResultListener {

        void onUploadResult(int HTTPResponseCode, String errorMessage, String imageLink);

    }

    /**
     * Success is separated from 403, from errors with no response, and from every other failure,
     * which carries a message that can be shown to the user.
     */
    public interface GroupRideUploadListener {

        void onSuccess();
        void onFailure(String errorMessage);
        void onForbidden();
        void onNoInternetConnection();
    }

}
