/*
 * Shows the track replay layout when created. onCreate only calls the superclass and sets
 * activity_track_replay as the content view.
 */
package cn.com.quamevia;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class TrackReplayActivity extends AppCompatActivity {
	//context
	private Context context;
	//参数
	private String bah = "";//航道编号
	


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_track_replay);

	}

	public void getGpsData()
	{
	}
	
}
