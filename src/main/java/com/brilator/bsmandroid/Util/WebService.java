/*
 * Sends HTTP requests through Volley and reports each outcome to a WebServiceInterface callback,
 * optionally behind a modal "Loading..." ProgressDialog. The public methods cover four cases: a
 * POST to a base plus a name, a POST of a JSON object, a GET whose URL Helper.makeGetURL builds,
 * and a form POST. Each shows the dialog if asked and builds a request whose listeners dismiss
 * that dialog and then call OnCompletion with either the error or the response text. It sets a
 * 30-second retry policy and adds the request to AppController's request queue. The methods return
 * once the request is queued, and the callbacks come later.
 */
package com.brilator.bsmandroid.Util;

import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.brilator.bsmandroid.App.AppController;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WebService {

    private static String TAG = "WebService : ";

    /**
     * Used for the progress dialog and the no-connection toast, and passed along with each request
     * to the queue.
     */
    Context context;
    /**
     * The dialog of the latest call on this instance. Each call's callbacks dismiss the dialog
     * that call showed.
     */
    ProgressDialog pDialog = null;

    public WebService(Context context) {
        this.context = context;
    }

    /**
     * The URL is plain concatenation: base "svc/" and name "Login" give "svc/Login", so the
     * separator must already be in one of them. With no getParams override the request sends no
     * form fields.
     */
    public void postMethod(String baseUrl, String methodName, final WebServiceInterface block, final boolean
            isDialogToBeShown, final boolean isJsonHeader) {
        try {
            if (isDialogToBeShown) {
                // Each call builds a new dialog and overwrites the field; an earlier call's dialog
                // is not dismissed here, only by its own request's callbacks.
                pDialog = new ProgressDialog(context);
                pDialog.setMessage("Loading...");
                // The dialog is not cancelable, so only the response or error callback dismisses it.
                pDialog.setCancelable(false);
                pDialog.show();
            }
            // Copying into a local pins this call's dialog for the listeners even if pDialog is
            // overwritten first. When the flag is false the local may be null or an older dialog,
            // but every dismiss is guarded by the same flag.
            final ProgressDialog dialog = pDialog;

            String concatURL = baseUrl + methodName;
            StringRequest stringRequest = new StringRequest(Request.Method.POST, concatURL, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.i("Response", response);
                    if (isDialogToBeShown) {
                        dialog.dismiss();
                    }
                    // Success path: error is null and response holds the body text, and the dialog
                    // is gone before the callback runs.
                    block.OnCompletion(null, response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.w("Error.Response", error);
                    if (isDialogToBeShown) {
                        dialog.dismiss();
                    }
                    // Error path: response is null, and unlike postJsonMethod and getMethod no
                    // toast is shown.
                    block.OnCompletion(error, null);

                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Without isJsonHeader the map is empty, so no extra headers are added.
                    Map<String, String> headers = new HashMap<String, String>();
                    if (isJsonHeader) {
                        headers.put("Content-Type", "application/json; charset=utf-8");
                    }
                    return headers;
                }
            };
            // Each attempt waits 30000 ms. The reported retry count is fixed at 2, and retry()
            // rethrows the error after the second retry, so the error callback runs.
            RetryPolicy retryPolicy = new RetryPolicy() {
                @Override
                public int getCurrentTimeout() {
                    // Fixed 30000 ms for every attempt; nothing grows it between retries, so three
                    // attempts can take about 90 seconds.
                    return 30000;
                }

                @Override
                public int getCurrentRetryCount() {
                    return 2;
                }

                // Counts retries for this request only, since each call builds its own policy
                // object.
                private int retries = 0;

                @Override
                public void retry(VolleyError error) throws VolleyError {
                    VolleyLog.d(TAG, "Error: " + error.getMessage());
                    // First failure sets retries to 1 and returns, so Volley resends; the second
                    // sets 2 and resends; the third makes 3 > 2 and throws, so at most three
                    // attempts come before the error listener runs.
                    if (++retries > 2) {
                        throw error;
                    }
                }
            };
            stringRequest.setRetryPolicy(retryPolicy);
            // If AppController has no instance, nothing is queued and neither callback runs.
            if (AppController.getInstance() != null) {
                AppController.getInstance().addToRequestQueue(stringRequest, "json_obj_req", context);
            }

        } catch (Exception e) {
            Log.w(TAG + "postMethod", e);
        }
    }

    /**
     * methodName is the whole URL here, with no base prefix. The JSON object is the body, and the
     * response object is turned back into a string for OnCompletion.
     */
    public void postJsonMethod(String methodName, JSONObject jsonObjectRequest, final WebServiceInterface block, final boolean
            isDialogToBeShown) {
        try {
            if (isDialogToBeShown) {
                pDialog = new ProgressDialog(context);
                pDialog.setMessage("Loading...");
                pDialog.setCancelable(false);
                pDialog.show();
            }
            final ProgressDialog dialog = pDialog;

            JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.POST, methodName, jsonObjectRequest, new Response
                    .Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        Log.i(TAG, response.toString());
                        if (isDialogToBeShown) {
                            dialog.dismiss();
                        }
                        // A throw from the callback is caught below and logged, so it does not
                        // reach Volley.
                        block.OnCompletion(null, response.toString());
                    } catch (Exception e) {
                        Log.w(TAG + "onResponse", e);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    try {
                        VolleyLog.d(TAG, "Error: " + error.getMessage());
                        if (isDialogToBeShown) {
                            dialog.dismiss();
                        }
                        // The callback runs before the toast; if it throws, the catch skips the
                        // toast.
                        block.OnCompletion(error, null);
                        // Only Volley's NoConnectionError, raised when no connection could be
                        // made, gets the toast; other errors get none.
                        if (error instanceof NoConnectionError) {
                            Toast.makeText(context, "Internet not available", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        Log.w(TAG + "onErrorResponse", e);
                    }
                }
            });
            // Same policy as postMethod: 30000 ms per attempt, at most three attempts.
            RetryPolicy retryPolicy = new RetryPolicy() {
                @Override
                public int getCurrentTimeout() {
                    return 30000;
                }

                @Override
                public int getCurrentRetryCount() {
                    return 2;
                }

                private int retries = 0;

                @Override
                public void retry(VolleyError error) throws VolleyError {
                    VolleyLog.d(TAG, "Error: " + error.getMessage());
                    if (++retries > 2) {
                        throw error;
                    }
                }
            };
            objectRequest.setRetryPolicy(retryPolicy);
            if (AppController.getInstance() != null) {
                AppController.getInstance().addToRequestQueue(objectRequest, "json_obj_req", context);
            }

        } catch (Exception e) {
            Log.w(TAG + "postMethod", e);
        }
    }

    public interface WebServiceInterface {
        void OnCompletion(VolleyError error, String response);
    }

    /**
     * Adds Authorization only when authKey is non-empty (TextUtils.isEmpty treats null as empty),
     * and always sends a JSON Content-Type.
     */
    public void getMethod(String baseURL, Map<String, String> parameters, final String authKey, final
    WebServiceInterface block, final boolean isDialogToBeShown) {
        try {
            if (isDialogToBeShown) {
                pDialog = new ProgressDialog(context);
                pDialog.setMessage("Loading...");
                pDialog.setCancelable(false);
                pDialog.show();
            }
            final ProgressDialog dialog = pDialog;

            // The full URL, including any query built from parameters, comes from
            // Helper.makeGetURL; the queue tag differs from the POST methods.
            StringRequest stringRequest = new StringRequest(Request.Method.GET, Helper.makeGetURL(baseURL,
                    parameters), new Response
                    .Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        if (isDialogToBeShown) {
                            dialog.dismiss();
                        }
                        Log.i(TAG, response);
                        block.OnCompletion(null, response);
                    } catch (Exception e) {
                        // A throw from the callback is printed with printStackTrace rather than
                        // through Log as in the other handlers.
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    VolleyLog.d(TAG, "Error: " + error.getMessage());
                    if (isDialogToBeShown) {
                        dialog.dismiss();
                    }
                    // The toast follows the callback and appears only for NoConnectionError.
                    block.OnCompletion(error, null);
                    if (error instanceof NoConnectionError) {
                        Toast.makeText(context, "Internet not available", Toast.LENGTH_SHORT).show();
                    }
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    if (!TextUtils.isEmpty(authKey)) {
                        headers.put("Authorization", authKey);
                    }
                    headers.put("Content-Type", "application/json; charset=utf-8");
                    return headers;
                }
            };
            RetryPolicy retryPolicy = new RetryPolicy() {
                @Override
                public int getCurrentTimeout() {
                    return 30000;
                }

                @Override
                public int getCurrentRetryCount() {
                    return 2;
                }

                private int retries = 0;

                @Override
                public void retry(VolleyError error) throws VolleyError {
                    VolleyLog.d(TAG, "Error: " + error.getMessage());
                    if (++retries > 2) {
                        throw error;
                    }
                }
            };
            stringRequest.setRetryPolicy(retryPolicy);
            if (AppController.getInstance() != null) {
                AppController.getInstance().addToRequestQueue(stringRequest, "json_string_request", context);
            }
        } catch (Exception e) {
            Log.w(TAG + "getMethod", e);
        }
    }

    /**
     * Form POST: url is used as given, and params become the form fields that Volley encodes into
     * the body through getParams.
     */
    public void postData(String url, final Map<String, String> params, final WebServiceInterface block, final boolean isDialogToBeShown) {
        try {
            if (isDialogToBeShown) {
                pDialog = new ProgressDialog(context);
                pDialog.setMessage("Loading...");
                pDialog.setCancelable(false);
                pDialog.show();
            }
            final ProgressDialog dialog = pDialog;

            StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.i("Response", response);
                    if (isDialogToBeShown) {
                        dialog.dismiss();
                    }
                    block.OnCompletion(null, response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.w("Error.Response", error);
                    if (isDialogToBeShown) {
                        dialog.dismiss();
                    }
                    block.OnCompletion(error, null);

                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    // A null params map is replaced by an empty one, so no fields are sent;
                    // otherwise the caller's own map is returned, not a copy.
                    Map<String, String> _params = new HashMap<String, String>();
                    if (params != null) {
                        _params = params;
                    }
                    return _params;
                }
            };
            RetryPolicy retryPolicy = new RetryPolicy() {
                @Override
                public int getCurrentTimeout() {
                    return 30000;
                }

                @Override
                public int getCurrentRetryCount() {
                    return 2;
                }

                private int retries = 0;

                @Override
                public void retry(VolleyError error) throws VolleyError {
                    VolleyLog.d(TAG, "Error: " + error.getMessage());
                    if (++retries > 2) {
                        throw error;
                    }
                }
            };
            stringRequest.setRetryPolicy(retryPolicy);
            // Queued with the same tag as postMethod and postJsonMethod.
            if (AppController.getInstance() != null) {
                AppController.getInstance().addToRequestQueue(stringRequest, "json_obj_req", context);
            }

        } catch (Exception e) {
            Log.w(TAG + "postMethod", e);
        }
    }
}
