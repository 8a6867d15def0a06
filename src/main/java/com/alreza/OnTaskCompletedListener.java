/*
 * Callback for MyAsyncTask results, tagged with the caller's task number.
 */
package com.alreza;

import org.json.JSONException;

public interface OnTaskCompletedListener {
	public void onTaskCompleted(String result, int task)throws JSONException ;
}
