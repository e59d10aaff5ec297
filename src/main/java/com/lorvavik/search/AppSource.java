package com.lorvavik.search;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * AppSource loads the installed launcher activities.
 */
public final class AppSource extends RankStore {

  /**
   * Adds one candidate per launcher activity to launchables and keys it in
   * launchersByPackageName. Activities of the same package share that key, so the map keeps only
   * the last one while the list keeps all.
   */
  public static void loadLaunchers(Context context, ArrayList launchables, HashMap launchersByPackageName) {
    ResultRegistry registry = ResultRegistry.getInstance();
    PackageManager pm = context.getPackageManager();
    Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
    mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    // The starting frequency comes from the "app_hot" preference, which is stored as text and
    // defaults to 5.
    int hot = 5;
    if(pref != null){
    	hot = Integer.valueOf(pref.getString("app_hot", Integer.toString(5)));
    }
    
    List packages = pm.queryIntentActivities(mainIntent, 0);
    Iterator it = packages.iterator();

    while (it.hasNext()) {
      ResolveInfo pkg = (ResolveInfo) it.next();
      Candidate launcher = new Candidate();
      launcher.kind = 1; // application
      launcher.text = pkg.loadLabel(pm).toString(); // the displayed title
      launcher.tag = pkg; // ResolveInfo
      launcher.key = pkg.activityInfo.packageName;
      launcher.frequency = hot;
      Suggestion suggest = new Suggestion();
      suggest.type = 11; // application label
      suggest.text = launcher.text;
      registry.register(launcher.text, suggest);
      launcher.addEntry(suggest);

      launchables.add(launcher);
      launchersByPackageName.put(launcher.key, launcher);
    }
  }
}
