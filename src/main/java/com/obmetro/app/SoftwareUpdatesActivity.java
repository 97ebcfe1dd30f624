/*
 * Builds a screen in code where the user checks for, downloads and installs app updates, using the
 * Cel3Updater library and the HubUpdates helper. check() runs on HubUpdates.IO, keeps the release
 * it found and builds the updater. download() and verifyAndInstall() each ask again before acting
 * and stop if the release id has changed. A volatile busy flag and the enabled state of the
 * buttons allow one operation at a time, and worker threads send their results to the ui handler.
 * Downloading and installing also need the boolean "safe" intent extra.
 */
package com.obmetro.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ellevik.updates.Cel3Updater;
import com.ellevik.updates.UpdateRelease;

import java.io.File;
import java.util.Date;

public class SoftwareUpdatesActivity extends Activity {
    /**
     * Main-thread handler that worker tasks post UI updates to; onDestroy clears its queue so no
     * posted update runs after teardown.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private Cel3Updater updater; private EditText reader;
    private TextView status,details,progress,history; private Button check,download,install;
    /**
     * release, apk and updater are written on worker threads and read on the main thread;
     * sessionReader is the trimmed credential taken when check() runs, and both later rechecks
     * reuse it.
     */
    private UpdateRelease release; private File apk; private volatile boolean busy; private String sessionReader;
    /**
     * False when the extra is absent, which disables downloading and installing.
     */
    private boolean safe() { return getIntent().getBooleanExtra("safe",false); }
    /**
     * Posted callbacks can still arrive near teardown, so text is left alone once the activity is
     * destroyed.
     */
    private void show(String s){ if(!isDestroyed()) status.setText(s); }
    @Override public void onCreate(Bundle b){
        super.onCreate(b);
        ScrollView root=new ScrollView(this);
        root.setClipToPadding(false);
        // Pads the scroll view by the system insets; with clipToPadding off, content can still
        // scroll under the bars.
        root.setOnApplyWindowInsetsListener((v,insets)->{
            // API 30 and later read typed insets that include the display cutout; older levels
            // fall back to the system window insets.
            if(Build.VERSION.SDK_INT>=30){
                Insets bars=insets.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout());
                v.setPadding(bars.left,bars.top,bars.right,bars.bottom);
            }else
                v.setPadding(insets.getSystemWindowInsetLeft(),insets.getSystemWindowInsetTop(),insets.getSystemWindowInsetRight(),insets.getSystemWindowInsetBottom());
            return insets;
        });
        LinearLayout c=new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL);
        // Converts dp to pixels, for example 20dp at density 2.0 gives 40px.
        int pad=Math.round(20*getResources().getDisplayMetrics().density);
        c.setPadding(pad,Math.round(24*getResources().getDisplayMetrics().density),pad,Math.round(24*getResources().getDisplayMetrics().density)); root.addView(c); setContentView(root); root.requestApplyInsets();
        text(c,"Software Updates",26);
        text(c,"Project Bounce 4.1.3 · Build 10\nChannel: stable · Example Studio",17);
        status=text(c,HubUpdates.prefs(this).getString("status","Not checked"),17);
        long last=HubUpdates.prefs(this).getLong("last-check",0); text(c,"Last successful check: "+(last==0?"Never":new Date(last)),14);
        // The credential field exists only for a restricted channel; otherwise reader stays null
        // and check() sends no credential.
        if(!HubUpdates.publicChannel()){
            text(c,"Restricted channel. Enter an app/channel-scoped reader credential for this session. Background discovery requires an authenticated credential refresh service.",15);
            reader=new EditText(this); reader.setHint("Reader credential (session only)");
            reader.setInputType(android.text.InputType.TYPE_CLASS_TEXT|android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // Turning off state saving and excluding autofill keeps the credential from being
            // restored or stored outside this session.
            reader.setSaveEnabled(false);
            reader.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS); c.addView(reader);
        }
        check=button(c,"Check for Updates",()->check());
        preference(c,"Automatic checks (approximately every 12 hours)","automatic",true,()->HubUpdates.schedule(this));
        // On API 33 and later, asks for notification permission (request code 6201) only when the
        // toggle is now on and permission is not yet granted.
        preference(c,"Software update notifications","notifications",true,()->{ if(Build.VERSION.SDK_INT>=33&&HubUpdates.prefs(this).getBoolean("notifications",true)&&checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED)requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS},6201);});
        preference(c,"Wi-Fi-only downloads","wifi",true,()->{});
        text(c,"Automatic package downloads: off. Downloads require Update Now. Remote push is not configured; public stable builds use periodic checks and local notifications.",14);
        details=text(c,"Check for a verified release to see its notes and package size.",16);
        download=button(c,"Update Now — download and verify",()->download()); download.setEnabled(false);
        button(c,"Cancel download",()->{ if(updater!=null)updater.cancelDownload(); });
        install=button(c,"Install verified update",()->install()); install.setEnabled(false);
        progress=text(c,"",15);
        // 43200000 ms is 12 hours; the "later" key stores the absolute time of the reminder, then
        // the screen closes.
        button(c,"Remind Me Later",()->{HubUpdates.prefs(this).edit().putLong("later",System.currentTimeMillis()+43200000L).apply(); finish();});
        button(c,"Open official listing",()->startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://listing.example/apps/project-bounce"))));
        String notes=HubUpdates.prefs(this).getString("installed-notes",""); text(c,"What's New · 4.1.3\n"+(notes.isEmpty()?"Verified historical release notes are not available for this installation.":notes),17);
        // The what's-new flag is cleared once this screen has shown the notes.
        if(HubUpdates.prefs(this).getBoolean("whats-new",false))HubUpdates.prefs(this).edit().putBoolean("whats-new",false).apply();
        history=text(c,"Local update history\n"+HubUpdates.prefs(this).getString("history","No update events recorded."),14);
        // Without the safe extra, the download button never becomes enabled, so this text tells
        // the user how to get there.
        if(!safe())text(c,"To download or install, return to Project Bounce, finish and save your activity, then open Software Updates from Settings.",16);
    }
    private TextView text(LinearLayout p,String s,int sp){TextView t=new TextView(this);t.setText(s);t.setTextSize(sp);t.setPadding(0,12,0,12);p.addView(t);return t;}
    private Button button(LinearLayout p,String s,Runnable r){Button b=new Button(this);b.setText(s);b.setOnClickListener(v->r.run());p.addView(b);return b;}
    /**
     * Each checkbox starts from the stored value, or d if none is stored, and each toggle saves
     * the new value before running the follow-up action.
     */
    private void preference(LinearLayout p,String s,String k,boolean d,Runnable after){CheckBox b=new CheckBox(this);b.setText(s);b.setChecked(HubUpdates.prefs(this).getBoolean(k,d));b.setOnCheckedChangeListener((v,x)->{HubUpdates.prefs(this).edit().putBoolean(k,x).apply();after.run();});p.addView(b);}
    /**
     * Clears release and apk so an older package cannot be installed after a new check, and turns
     * a blank credential into null. The updater is rebuilt on every check from that credential.
     * Download is enabled only when a release was found and safe() holds, and busy is reset in
     * finally on the main thread whether or not the check failed.
     */
    private void check(){ if(busy)return; busy=true; check.setEnabled(false); download.setEnabled(false); install.setEnabled(false); release=null; apk=null; sessionReader=reader==null||reader.getText().toString().trim().isEmpty()?null:reader.getText().toString().trim(); show("Checking for updates…"); HubUpdates.IO.execute(()->{try{UpdateRelease r=HubUpdates.check(this,sessionReader,false);updater=new Cel3Updater(this,HubUpdates.config(sessionReader));release=r;ui.post(()->{show(r==null?"No compatible newer published release is available.":"Verified update available"); if(r!=null){details.setText("Version "+r.versionName+" · Build "+r.versionCode+"\n"+r.sizeBytes+" bytes\n\n"+r.notes);download.setEnabled(safe());}});}catch(Exception e){ui.post(()->show(HubUpdates.error(e)));}finally{ui.post(()->{busy=false;check.setEnabled(true);});}});}
    /**
     * Needs a network with internet capability, Wi-Fi when that toggle is on (default true), and
     * free cache space of sizeBytes plus 32 MiB, so a 50,000,000-byte package needs 83,554,432
     * bytes. It asks again before downloading, and a missing release or a different id ends it
     * with a SecurityException. Progress is shown as a whole percentage, for example 3000 of 4000
     * bytes shows 75%. In finally, download is enabled again even after a failure.
     */
    private void download(){ if(busy||release==null||!safe())return; ConnectivityManager cm=getSystemService(ConnectivityManager.class); NetworkCapabilities nc=cm.getNetworkCapabilities(cm.getActiveNetwork()); if(nc==null||!nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)){show("No network connection. Retry when connected.");return;} if(HubUpdates.prefs(this).getBoolean("wifi",true)&&!nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)){show("Connect to Wi-Fi or turn off Wi-Fi-only downloads.");return;} if(getCacheDir().getUsableSpace()<release.sizeBytes+32L*1024*1024){show("Insufficient free device storage.");return;} busy=true;check.setEnabled(false);download.setEnabled(false);install.setEnabled(false);show("Refreshing authorization and downloading…"); UpdateRelease r=release; HubUpdates.IO.execute(()->{try{UpdateRelease fresh=HubUpdates.check(this,sessionReader,false); if(fresh==null||!fresh.id.equals(r.id))throw new SecurityException("Release withdrawn or replaced"); release=fresh; apk=updater.download(fresh,(d,total)->ui.post(()->progress.setText(d+" / "+total+" bytes · "+(d*100/total)+"%"))); HubUpdates.history(this,"Downloaded and verified "+fresh.versionName); ui.post(()->{show("Package verified. Review and confirm installation when ready.");install.setEnabled(true);});}catch(Exception e){ui.post(()->show(HubUpdates.error(e)));}finally{ui.post(()->{busy=false;check.setEnabled(true);download.setEnabled(true);});}});}
    /**
     * Only asks the user to confirm; "Later" closes the dialog and changes nothing.
     */
    private void install(){ if(busy||apk==null||release==null||!safe())return; new AlertDialog.Builder(this).setTitle("Install update?").setMessage("Confirm that your workout, timers and editing are finished and saved. Android will request installation permission or confirmation.").setNegativeButton("Later",null).setPositiveButton("Continue",(d,x)->verifyAndInstall()).show(); }
    /**
     * Asks again and verifies the downloaded file on a worker thread, then opens the installer on
     * the main thread. If the recheck or the verification fails, apk is cleared, so install stays
     * disabled until a new download, because finally enables it only when apk is still set.
     */
    private void verifyAndInstall(){busy=true;install.setEnabled(false);check.setEnabled(false);download.setEnabled(false);show("Rechecking release authorization…");HubUpdates.IO.execute(()->{try{UpdateRelease fresh=HubUpdates.check(this,sessionReader,false);if(fresh==null||!fresh.id.equals(release.id))throw new SecurityException("Release no longer authorized");updater.verifyPackage(apk,fresh);release=fresh;ui.post(()->{try{updater.install(this,apk,fresh);HubUpdates.history(this,"Installer opened for "+fresh.versionName);show("Complete Android's confirmation. If install permission was requested, return here and tap Install again.");}catch(Exception e){show(HubUpdates.error(e));}});}catch(Exception e){ui.post(()->{show(HubUpdates.error(e));apk=null;});}finally{ui.post(()->{busy=false;install.setEnabled(apk!=null);check.setEnabled(true);download.setEnabled(true);});}});}
    /**
     * Cancels any running download, wipes the credential from the field and from memory, and drops
     * pending posts before teardown.
     */
    @Override protected void onDestroy(){if(updater!=null)updater.cancelDownload(); if(reader!=null)reader.setText(""); sessionReader=null; ui.removeCallbacksAndMessages(null); super.onDestroy();}
}
