/*
 * Third wizard step: each time it starts, it sets pref_remoting_configured to false and reads the
 * local server ID, optional CN and remoting server URL from "sip_preferences". It then asks
 * remoting.py for a profile through DownloadAsyncTask. onDownloadResult receives the reply and
 * looks for a "#clientID=...#" line to take the CN from; without one it reads the body as a JSON
 * error object. Either way profileDone reports a REMOTE_SERVER result to the host activity and
 * updates the progress text. getCertificate, required by the callback interface, loads an X.509
 * certificate from the remoting server's host.
 */
package com.zensavik.vds_phone.remoting;

import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zensavik.utils.DownloadAsyncTask;
import com.zensavik.vds_phone.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Third step of Remoting Wizard.
 * Starting from LocaL credentials, ask remoting server profile to given LOCAL ID
 * If remoting server approves the request, go to next step; otherwise revert
 */
public class RemotingWizServer extends DialogFragment
        implements DownloadAsyncTask.IDownloadResultCallback{

    private static final String TAG = "RemotingWizard";
    private static final String SUBTAG = "RemotingWizServer: ";

    private Button btnNext;
    private TextView txtProgress;

    private String profile_name; //String used to store the profile
    private SSLContext ssl_ctx=null;

    /**
     * Set in onStart and read by getCertificate, so getCertificate depends on onStart having run
     * first.
     */
    private String remoting_main_server = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_rw_server, container, false);

        ((TextView)view.findViewById(android.R.id.title)).setText(
                String.format(getResources().getString(R.string.rw_step_title), 3, 4));

        txtProgress = (TextView) view.findViewById(android.R.id.text2);

        btnNext = (Button) view.findViewById(android.R.id.button2);
        btnNext.setEnabled(false);

        return view;
    }



    @Override
    public void onStart() {
        super.onStart();
        // First, restart procedure by changing value of key in preference
        final SharedPreferences pref = getActivity().getApplicationContext().
                getSharedPreferences("sip_preferences", Context.MODE_MULTI_PROCESS);
        // commit writes synchronously, so the flag is already false before any download begins.
        pref.edit().putBoolean("pref_remoting_configured", false).commit();

        // Get preferences set in previous step
        String localID = pref.getString("pref_remoting_lserver", "");
        String cn = pref.getString("pref_remoting_cn", null);
        remoting_main_server = pref.getString("pref_remoting_server", "");
        // For example, the local ID "B466980021A9" gives "B466980021A9_profile.ovpn".
        profile_name = pref.getString("pref_remoting_lserver", "")+"_profile.ovpn";

        // A missing local ID is reported before a missing remote server; a request is sent only
        // when both are present.
        if(localID==null || localID.isEmpty()){
            txtProgress.setText(R.string.rw_missed_lserver);
        }else if(remoting_main_server==null || remoting_main_server.isEmpty()){
            txtProgress.setText(R.string.rw_missed_rserver);
        }else{
            txtProgress.setText(R.string.rw_get_profile);

            // For example, cn "client7" with local ID "B466980021A9" gives uid "client7"; an empty
            // or absent cn falls back to the local ID.
            String uid = cn!=null && !cn.isEmpty() ? cn : localID; //replace localID with CN value if defined
            String request_uri = buildServerRequestUri(remoting_main_server, uid);
            //start download process
            new DownloadAsyncTask(this).execute(request_uri);
        }

    }

    private String buildServerRequestUri(String rserver_host, String clientID){
        return String.format("%s/remoting.py?uid=%s&srv=false", rserver_host, clientID);
    }

    /**
     * Finish downloading of new profile, set "next" state accordingly
     * @param cn client CN found in the profile, or null
     * @param reply JSON reply of the server, or null
     */
    private void profileDone(String cn, JSONObject reply){
        Bundle data=new Bundle();
        data.putString("step", RemotingWizard.STEP.REMOTE_SERVER.name());
        // Success depends only on a CN being present; when it is, reply is ignored.
        if(cn!=null) { //always save CN, if defined
            data.putString("cn", cn);
            data.putBoolean("value", true);

            txtProgress.setText(R.string.rw_got_profile);
            btnNext.setEnabled(true);

        } else{
            // The generic failure text, formatted with an empty detail, is replaced only when the
            // reply has "err" true and a "message"; a missing key throws JSONException and keeps
            // the generic text.
            String msg = String.format(getResources().getString(R.string.rw_server_fail), "");
            if(reply!=null) { // If json not null, store remote error
                try {
                    if (reply.getBoolean("err")) {
                        String err = reply.getString("message");
                        msg = String.format(getResources().getString(R.string.rw_server_fail), err);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            data.putBoolean("value", false);
            txtProgress.setText(msg);
        }

        ((RemotingWizardListener) getActivity()).storeResultFromStep(data);
    }

    @Override
    public void onDownloadResult(String inputText) {
        // Only the first 30 characters are logged, followed by "[...]" when the text is longer.
        Log.d(TAG, "RemotingWizServer: " +" finished download: "+ (inputText!=null && inputText.length()>30?inputText.substring(0, 30).concat("[...]"):inputText) );

        // A null result means the download failed and is reported as a failure with no server
        // message.
        if(inputText==null){
            profileDone(null, null);
            return;
        }

        // A profile carries the client ID; otherwise try to parse msg as JSON
        String CN = null;
        if(inputText !=null){
            // Get back CN from profile name
            Pattern pattern = Pattern.compile("^#clientID=(.+)#$", Pattern.MULTILINE);
            Matcher matcher = pattern.matcher(inputText);
            try {
                if (matcher.find()) {
                    CN = matcher.group(1);
                }
            } catch (IllegalStateException ex) {
                //Can't find a result!
                Log.d(TAG, SUBTAG+" Cannot find match for client-id in downloaded profile: "+ex.getMessage());
            }
        }
        Log.d(TAG, SUBTAG+"found CN="+CN);

        if(CN!=null) {
            profileDone(CN, null);
        } else{
            try {

                // nextValue can return an array, a string or another value, which makes the cast
                // throw ClassCastException (handled below). A JSON object goes to profileDone with
                // a null CN, so it is reported as a failure with the server's message.
                JSONObject result = (JSONObject) new JSONTokener(inputText).nextValue();
                profileDone(CN, result);
            } catch (JSONException e) {
                Log.d(TAG, "onDownloadResult: Invalid json result: "+e.getMessage());
                profileDone(null, null);
            }catch(ClassCastException e){
                Log.d(TAG, "onDownloadResult: Error casting to JSON "+e.getMessage());
                profileDone(null, null);
            }
        }
    }

    @Override
    public Certificate getCertificate() {
        CertificateFactory cf = null;
        InputStream caInput = null;
        Certificate ca = null;
        try{
            cf = CertificateFactory.getInstance("X.509");

            //get hostname
            //and build new URI for certificate check
            URL remote_srv = new URL(remoting_main_server);
            URL cert_uri = new URL("http://"+remote_srv.getHost()+"/security/lighttpd.crt");
            URLConnection urlConnection = cert_uri.openConnection();

            caInput = new BufferedInputStream(urlConnection.getInputStream());
            ca = cf.generateCertificate(caInput);

        } catch (CertificateException e) {
            Log.d(TAG, "CertificateException: "+e.getMessage());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            Log.d(TAG, "error retrieving certificate from server: "+e.getMessage());
            e.printStackTrace();
        } finally {
            // The finally block closes the stream whether or not parsing succeeded; a failure
            // while closing is only logged.
            if(caInput!=null){
                try {
                    caInput.close();
                } catch (IOException e) {
                    Log.d(TAG, "error closing caInput: "+e.getMessage());
                }
            }
        }
        return ca;
    }

}
