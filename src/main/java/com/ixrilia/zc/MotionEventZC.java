/*
 * Reads MotionEvent axis constants and per-event axis values through reflection, and only on API
 * 12 (HONEYCOMB_MR1) or later. On older platforms, or when a lookup throws, both fall back to 0.
 * The constants are resolved once at class initialisation and are meant to be passed as the axis
 * argument to getAxisValue.
 */
package com.ixrilia.zc;

import android.os.Build;
import android.view.MotionEvent;

import java.lang.reflect.Method;

class MotionEventZC
{
	private static final boolean DEBUG_REFLECTION = false;
	private static final String TAG_REFLECTION = "DEBUG";

	/**
	 * On older platforms every axis constant is 0, so they cannot be told apart.
	 */
	static final int AXIS_X				= MotionEvent_get( "AXIS_X" );
	static final int AXIS_Y				= MotionEvent_get( "AXIS_Y" );
	static final int AXIS_Z				= MotionEvent_get( "AXIS_Z" );
	static final int AXIS_RZ			= MotionEvent_get( "AXIS_RZ" );
	
	static final int AXIS_HAT_X			= MotionEvent_get( "AXIS_HAT_X" );
	static final int AXIS_HAT_Y			= MotionEvent_get( "AXIS_HAT_Y" );
	
	static final int AXIS_LTRIGGER		= MotionEvent_get( "AXIS_LTRIGGER" );
	static final int AXIS_RTRIGGER		= MotionEvent_get( "AXIS_RTRIGGER" );

	private static int MotionEvent_get( String fieldName ) 
	{
		int result = 0;
		
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 )
		{
			try
			{
				// getInt(null) reads the static field; a missing field throws and leaves 0.
				result = MotionEvent.class.getField( fieldName ).getInt( null );
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	// Added in API 12
	static float getAxisValue( MotionEvent event, int axis )
	{
		float result = 0f;

		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 )
		{
			try
			{
				Class<?>[] args = new Class<?>[] { int.class };
				
				// The method is looked up again on every call, and invoke boxes axis and returns a
				// boxed Float.
				Method m = MotionEvent.class.getMethod( "getAxisValue", args );
				Object o = m.invoke( event, axis );
				
				result = ( (Float) o ).floatValue();
			} 
			catch( Exception ex )
			{
				ex.printStackTrace();
			}
		}
		
		return result;
	}
}
