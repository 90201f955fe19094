package com.ixrilia.zc;

import com.ixrilia.zc.event.ButtonEvent;
import com.ixrilia.zc.event.IButtonListener;
import com.ixrilia.zc.event.IJoystickListener;
import com.ixrilia.zc.event.JoystickEvent;

import java.io.IOException;
import java.util.Vector;

/**
 * A connector that delivers decoded button and joystick events to its listeners instead of
 * bytes, so read, write and asynchronous reading are not supported.
 */
public abstract class EventAdapter implements IStreamConnector {
	private final String name;
	private final String uri;
	// Listeners are called in the order they were added, while the list's lock is held.
	private final Vector<IButtonListener> buttonListenerList = new Vector<IButtonListener>(1);
	private final Vector<IJoystickListener> joystickListenerList = new Vector<IJoystickListener>(1);

	protected EventAdapter(String name, String uri) {
		this.name = name;
		this.uri = uri;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getUri() {
		return uri;
	}

	@Override
	public byte[] read(byte[] buffer) throws IOException {
		throw new IOException();
	}

	@Override
	public void write(byte[] buffer) throws IOException {
		throw new IOException();
	}

	@Override
	public void setAsyncReadListener(IAsyncReadListener listener) throws IOException {
		throw new IOException();
	}

	@Override
	public boolean supportsAsyncReading() {
		return false;
	}

	/**
	 * @throws NullPointerException if the listener is null.
	 */
	public void addButtonListener(final IButtonListener listener) {
		if (listener == null) {
			throw new NullPointerException();
		}
		buttonListenerList.addElement(listener);
	}

	public void removeButtonListener(final IButtonListener listener) {
		buttonListenerList.removeElement(listener);
	}

	/**
	 * @throws NullPointerException if the listener is null.
	 */
	public void addJoystickListener(final IJoystickListener listener) {
		if (listener == null) {
			throw new NullPointerException();
		}
		joystickListenerList.addElement(listener);
	}

	public void removeJoystickListener(final IJoystickListener listener) {
		joystickListenerList.removeElement(listener);
	}

	protected void fireButtonPressed(final ButtonEvent event) {
		synchronized (buttonListenerList) {
			for (int i = 0; i < buttonListenerList.size(); i++) {
				buttonListenerList.elementAt(i).buttonPressed(event);
			}
		}
	}

	protected void fireButtonReleased(final ButtonEvent event) {
		synchronized (buttonListenerList) {
			for (int i = 0; i < buttonListenerList.size(); i++) {
				buttonListenerList.elementAt(i).buttonReleased(event);
			}
		}
	}

	protected void fireJoystickMoved(final JoystickEvent event) {
		synchronized (joystickListenerList) {
			for (int i = 0; i < joystickListenerList.size(); i++) {
				joystickListenerList.elementAt(i).joystickMoved(event);
			}
		}
	}
}
