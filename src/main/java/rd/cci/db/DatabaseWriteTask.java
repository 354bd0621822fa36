package rd.cci.db;

import base.task.ActivityTask;
import rd.cci.activities.FoodMenuActivity;

public class DatabaseWriteTask extends ActivityTask<FoodUpdate, Integer, Void>
{
	@Override
	protected Void doInBackground(FoodUpdate... params)
	{
		// Writes each menu off the UI thread, under the id its update carries.
		for (int index = 0; index < params.length; index++)
			params[index].menu.saveToDatabase(params[index].menuId);
		
		return null;
	}

	@Override
	protected void onPostExecute(Void result)
	{
		// The lock guards reading the activity, which may already be detached.
		synchronized (getLock())
		{
			FoodMenuActivity activity = (FoodMenuActivity) getActivity();
			if (activity != null)
			{
				activity.setSaving(false);
			}
		}
	}

}
