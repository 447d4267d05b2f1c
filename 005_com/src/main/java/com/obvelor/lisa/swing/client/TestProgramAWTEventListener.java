/*
 * Watches the AWT events it receives from the test program and reports them to a remote manager.
 * Component, window and container events each queue a notice that the component hierarchy has
 * changed. Window open and close events also update WindowMonitor. Key and mouse events become
 * test actions with captured component images, but only while the remote starter reports recording
 * mode. The calls to the manager run on two WorkQueueThread instances started in the constructor,
 * so the dispatching thread only enqueues them. Exceptions inside eventDispatched are logged
 * rather than passed on.
 */
package com.obvelor.lisa.swing.client;

import com.obvelor.lisa.swing.common.ComponentInfo;
import com.obvelor.lisa.swing.common.ISwingTestProgramManagerRemote;
import com.obvelor.lisa.swing.common.ISwingTestProgramStarterRemote;
import com.obvelor.lisa.swing.common.TestingMode;
import com.obvelor.lisa.swing.common.testactions.InputSwingTestAction;
import com.obvelor.lisa.swing.common.testactions.KeySwingTestAction;
import com.obvelor.lisa.swing.common.testactions.MouseSwingTestAction;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ContainerEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.rmi.RemoteException;

import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class TestProgramAWTEventListener implements AWTEventListener {

	private final static Log logger = LogFactory.getLog(TestProgramAWTEventListener.class.getName());

	private ISwingTestProgramManagerRemote swingTestProgramManagerRemote;
	private ISwingTestProgramStarterRemote swingTestProgramStarterRemote;

	/**
	 * Worker thread accepts fired testProgramEventDispatched AWT events and
	 * submits in respective method of the proxy for swingTestProgramManager.
	 */
	private WorkQueueThread eventDispatchedThread;

	/**
	 * A separate queue for hierarchy notices, so they do not wait behind queued input events.
	 */
	private WorkQueueThread notifyComponentHierarchyChangedThread;

	/**
	 * Swing's hidden owner frame for windows created without an owner, found by reflection; it is
	 * null if the lookup failed.
	 */
	private Frame sharedOwnerFrame;

	public TestProgramAWTEventListener(ISwingTestProgramManagerRemote swingTestProgramManager,
			ISwingTestProgramStarterRemote swingTestProgramStarter) {
		this.swingTestProgramManagerRemote = swingTestProgramManager;
		this.swingTestProgramStarterRemote = swingTestProgramStarter;

		// Both workers are started before the constructor returns, so eventDispatched can enqueue
		// work at once.
		eventDispatchedThread = new WorkQueueThread();
		eventDispatchedThread.start();

		notifyComponentHierarchyChangedThread = new WorkQueueThread(true);
		notifyComponentHierarchyChangedThread.start();

		sharedOwnerFrame = getSharedOwnerFrame();
	}

	@Override
	public void eventDispatched(AWTEvent event) {
		try {
			logger.debug("eventDispatched(): event=" + event);

			// Event IDs not listed here are ignored apart from the debug log above.
			switch (event.getID()) {
				// component events
				case ComponentEvent.COMPONENT_MOVED: {
					ComponentEvent componentEvent = (ComponentEvent) event;

					logger.debug("eventDispatched(): ComponentEvent.COMPONENT_MOVED, component=" + 
						componentEvent.getComponent());

					// notify about component hierarchy change
					notifyComponentHierarchyChanged();

					break;
				}
				case ComponentEvent.COMPONENT_RESIZED: {
					ComponentEvent componentEvent = (ComponentEvent) event;

					logger.debug("eventDispatched(): ComponentEvent.COMPONENT_RESIZED, component=" + 
						componentEvent.getComponent());

					// notify about component hierarchy change
					notifyComponentHierarchyChanged();

					break;
				}
				case ComponentEvent.COMPONENT_SHOWN: {
					ComponentEvent componentEvent = (ComponentEvent) event;

					logger.debug("eventDispatched(): ComponentEvent.COMPONENT_SHOWN, component=" + 
						componentEvent.getComponent());

					// notify about component hierarchy change
					notifyComponentHierarchyChanged();

					break;
				}
				case ComponentEvent.COMPONENT_HIDDEN: {
					ComponentEvent componentEvent = (ComponentEvent) event;

					logger.debug("eventDispatched(): ComponentEvent.COMPONENT_HIDDEN, component=" + 
						componentEvent.getComponent());

					// notify about component hierarchy change
					notifyComponentHierarchyChanged();

					break;
				}
				// window events
				case WindowEvent.WINDOW_OPENED: {
					WindowEvent windowEvent = (WindowEvent) event;
					Window window = windowEvent.getWindow();

					logger.debug("eventDispatched(): WindowEvent.WINDOW_OPENED, source=" + window);

					// A window owned by the shared owner frame is registered as that frame, so
					// ownerless dialogs and windows are tracked through it rather than one by one.
					if (sharedOwnerFrame != null && window.getOwner() == sharedOwnerFrame) {
						window = sharedOwnerFrame;
					}

					WindowMonitor.getInstance().addWindow(window);

					// notify about component hierarchy change
					notifyComponentHierarchyChanged();

					break;
				}
				case WindowEvent.WINDOW_CLOSED: {
					WindowEvent windowEvent = (WindowEvent) event;
					Window window = windowEvent.getWindow();

					logger.debug("eventDispatched(): WindowEvent.WINDOW_CLOSED, source=" + window);

					WindowMonitor.getInstance().removeWindow(window);

					// notify about component hierarchy change
					notifyComponentHierarchyChanged();

					break;
				}
				// container events
				case ContainerEvent.COMPONENT_ADDED: {
					ContainerEvent containerEvent = (ContainerEvent) event;

					logger.debug("eventDispatched(): ContainerEvent.COMPONENT_ADDED, child=" + 
						containerEvent.getChild() + ", container=" + containerEvent.getContainer());

					// notify about component hierarchy change
					notifyComponentHierarchyChanged();

					break;
				}
				case ContainerEvent.COMPONENT_REMOVED: {
					ContainerEvent containerEvent = (ContainerEvent) event;

					logger.debug("eventDispatched(): ContainerEvent.COMPONENT_REMOVED: child=" + 
						containerEvent.getChild() + ", container=" + containerEvent.getContainer());

					// notify about component hierarchy change
					notifyComponentHierarchyChanged();

					break;
				}
				// key events
				case KeyEvent.KEY_PRESSED:
				case KeyEvent.KEY_RELEASED:
				case KeyEvent.KEY_TYPED: {
					// Input is recorded only in RECORDING mode, and the mode is asked of the
					// starter for every key or mouse event.
					if (swingTestProgramStarterRemote.getTestingMode() != TestingMode.RECORDING) {
						break;
					}
					// The action and its component images are built here on the dispatching
					// thread; only the remote submit is queued.
					final InputSwingTestAction testAction = new KeySwingTestAction((KeyEvent) event);
					ComponentInfo componentInfo = testAction.getComponentInfo();
					initializeComponentInfo(componentInfo);

					// dispatch event
					eventDispatchedThread.addRunnable(new Runnable() {
						public void run() {
							// Failures of the remote call are logged here, so they do not
							// propagate out of the runnable.
							try {
								swingTestProgramManagerRemote.testProgramEventDispatched(testAction);
							} catch (Exception e) {
								logger.error("An unexpected exception occurred.", e);
							}
						}
					});
				}
				break;
				// mouse events
				case MouseEvent.MOUSE_PRESSED:
				case MouseEvent.MOUSE_RELEASED:
				case MouseEvent.MOUSE_CLICKED:
				case MouseEvent.MOUSE_MOVED:
				case MouseEvent.MOUSE_DRAGGED: {
					if (swingTestProgramStarterRemote.getTestingMode() != TestingMode.RECORDING) {
						break;
					}
					// MOUSE_ENTERED, MOUSE_EXITED and wheel events fall outside these cases and
					// are not recorded.
					MouseEvent mouseEvent = (MouseEvent) event;

					final InputSwingTestAction testAction = new MouseSwingTestAction(mouseEvent);
					ComponentInfo componentInfo = testAction.getComponentInfo();
					initializeComponentInfo(componentInfo);

					// dispatch event
					eventDispatchedThread.addRunnable(new Runnable() {
						public void run() {
							try {
								swingTestProgramManagerRemote.testProgramEventDispatched(testAction);
							} catch (Exception e) {
								logger.error("An unexpected exception occurred.", e);
							}
						}
					});
				}
				break;
			}

		} catch (Exception e) {
			// catching unexpected exceptions
			logger.error("An unexpected exception occurred.", e);
		}
	}

	/**
	 * Queues the remote notice instead of calling it directly, so the dispatching thread does not
	 * wait on the remote manager; RemoteException is logged inside the runnable.
	 */
	private void notifyComponentHierarchyChanged() {
		notifyComponentHierarchyChangedThread.addRunnable(new Runnable() {
			public void run() {
				try {
					swingTestProgramManagerRemote.testProgramComponentHierarchyChanged();
				} catch (RemoteException e) {
					logger.error("An unexpected exception occurred.", e);
				}
			}
		});
	}

	/**
	 * Walks the ComponentInfo tree depth-first and attaches a captured image to each node whose
	 * component is still reachable through its weak reference. If a component has been collected,
	 * neither it nor its children are visited. An IOException from image capture stops the walk
	 * and reaches eventDispatched, which logs it, so that action is never queued.
	 */
	private void initializeComponentInfo(ComponentInfo componentInfo) throws IOException {
		WeakReference weakReference = componentInfo.getComponentReference();
		Component component = (Component) weakReference.get();
		if (component != null) {
			byte[] imageData = ClientUtils.getComponentImage(component);
			componentInfo.setComponentImage(imageData);

			int childCount = componentInfo.getChildCount();
			for (int i = 0; i < childCount; i++) {
				ComponentInfo childInfo = componentInfo.getChildAt(i);
				initializeComponentInfo(childInfo);
			}
		}
	}

	/**
	 * Counts only the input-event queue, not hierarchy notices, and gives 0 when that thread is
	 * absent.
	 */
	public int getNumberOfQueuedEvents() {
		if (eventDispatchedThread != null) {
			return eventDispatchedThread.getNumberOfQueuedEvents();
		} else {
			return 0;
		}
	}

	public WorkQueueThread getEventDispatchedThread() {
		return eventDispatchedThread;
	}

	/**
	 * getSharedOwnerFrame is not public in SwingUtilities, so it is called through reflection
	 * after setAccessible; the receiver argument is ignored because the method is static. Any
	 * failure is logged and returns null, which turns off the owner substitution on window open.
	 */
	private static Frame getSharedOwnerFrame() {
		try {
			Class clazz = SwingUtilities.class;
			Method method = clazz.getDeclaredMethod("getSharedOwnerFrame", (Class[]) null);
			method.setAccessible(true);

			return (Frame) method.invoke(clazz, (Object[]) null);
		} catch (Exception e) {
			logger.error("An unexpected error occurred.", e);
		}

		return null;
	}

}
