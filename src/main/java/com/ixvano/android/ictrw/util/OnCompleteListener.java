/*
 * Callback that receives a success flag and an untyped result object when work completes.
 */
package com.ixvano.android.ictrw.util;

public interface OnCompleteListener {
	void onComplete(boolean isSucc, Object resultObject);
}
