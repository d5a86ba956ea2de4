package com.quanevia.app;

import android.widget.Toast;

final class UnableToGetInfoTask implements Runnable
{
	final Audio601545 owner;
	
	UnableToGetInfoTask(Audio601545 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		// Dialog 3 is removed first, as in the other track info tasks.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
