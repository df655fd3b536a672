/*
 * Repeats the reminder sound: start schedules a task that first fires after 5 seconds and then
 * every 2 seconds, posting message 1 to a Handler that plays the sound. Calling start again while
 * running does nothing; stop cancels the timer.
 */
package app.core;

import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

import com.braladex.taxi.R;

public class PollTimer
{
	Timer timer = null;

	public void start()
	{
		if (timer != null)
			return;
		timer = new Timer();
		TimerTask tt = new TimerTask()
		{
			@Override
			public void run()
			{
				Message msg = handler.obtainMessage(1);
				handler.sendMessage(msg);
			}
		};
		timer.schedule(tt, 5000, 2000);
	}

	public void stop()
	{
		if (timer != null)
			timer.cancel();
		timer = null;
	}

	private final Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == 1)
				TaxiApplication.soundPlayer.play(R.raw.reminder);
		}
	};

}
