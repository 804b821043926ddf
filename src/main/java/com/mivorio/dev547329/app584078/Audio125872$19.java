/*
 * Runnable that closes dialog 3 on the outer Audio125872 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev547329.app584078;

import android.widget.Toast;

final class Audio125872$19
implements Runnable
{

	Audio125872$19(Audio125872 audio125872)
	{
		super();
		this$0 = audio125872;
	}

	final Audio125872 this$0;

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
