/*
 * Stores and reads strings by key in a private SharedPreferences file named preferenceDataVod,
 * behind a lazily created singleton. The file is opened with the context of the first getInstance
 * call, and later contexts are ignored.
 */
package com.caltator;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceDataVod {

    private SharedPreferences sharedPreferences;
    private static PreferenceDataVod dataPreference ;

    private PreferenceDataVod(Context context){
        sharedPreferences = context.getSharedPreferences("preferenceDataVod", Context.MODE_PRIVATE);
    }

    public static PreferenceDataVod getInstance(Context context){
        if(dataPreference == null){
            dataPreference =  new PreferenceDataVod(context);
        }
        return dataPreference;
    }

    public String getData(String dataName){
        if(sharedPreferences != null){
            return sharedPreferences.getString(dataName,"");
        }
        return "";
    }

    public void saveData(String dataName, String data){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(dataName,data);
        // commit writes synchronously, blocking the caller until the file is saved.
        editor.commit();
    }
}
