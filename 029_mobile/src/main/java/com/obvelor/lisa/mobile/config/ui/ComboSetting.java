package com.obvelor.lisa.mobile.config.ui;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.SwingWorker;

/**
 * A ComboBox setting.
 * 
 * @param <T> the type of values that must implement {@link Object#toString()}. 
 */
public abstract class ComboSetting<T> extends Setting<T> {

	private DefaultComboBoxModel<T> comboModel = new DefaultComboBoxModel<T>();
	private JComboBox<T> comboBox = new JComboBox<T>(comboModel);
	private DataLoader currentLoader = null;
	
	private final boolean loadInBackground;
	
	/**
	 * Constructor.
	 * 
	 * @param owner the setting owner
	 * @param propertyKey the property key
	 * @param loadInBackground {@code true} to load possible values in background 
	 */
	public ComboSetting(ISettingOwner owner, String propertyKey, boolean loadInBackground) {
		super(owner, propertyKey);
		comboBox.addActionListener(this);
		this.loadInBackground = loadInBackground;
	}

	/**
	 * @return the combo box.
	 */
	public JComboBox<T> getComboBox() {
		return comboBox;
	}

	/**
	 * @return the list of possible values.
	 */
	public List<T> getPossibleValues() {
		List<T> result = new ArrayList<T>();
		for (int i = 0; i < comboModel.getSize(); i++) {
			result.add(comboModel.getElementAt(i));
		}
		return result;
	}

	@Override
	public T getValue() {
		// Unchecked cast; the model only holds values of type T added by refresh.
		return (T) comboBox.getSelectedItem();
	}

	@Override
	public void setValue(String value) {
		if (value != null) {
			T val = valueFor(value);
			if (val != null) {
				// The value is matched against the model items through equals, so valueFor must
				// return an instance equal to one already loaded.
				comboBox.setSelectedItem(val);
			}
		}
	};
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// valueChanged runs before the owner is notified, so subclasses can adjust the UI before
		// dependent settings reload.
		valueChanged(getValue());
		super.actionPerformed(e);
	}
	
	/**
	 * Called when the combo box value is changed
	 * 
	 * @param value the new value
	 */
	protected void valueChanged(T value) {}
	
	/**
	 * Loads the data to show in the combo box.
	 * 
	 * @return the list of possible values of the combo box.
	 */
	protected abstract List<T> loadData();
	
	@Override
	public void load() {
		if (loadInBackground) {
			// Only one background load runs at a time; a load() made while one is running is
			// dropped rather than queued.
			if (currentLoader == null) {
				currentLoader = new DataLoader() {
					@Override
					protected List<T> doInBackground() throws Exception {
						try {
							return loadData();
						} finally {
							// Cleared from the worker thread as soon as loading finishes or fails,
							// so a new load can start before done() has refreshed the model.
							currentLoader = null;
						}
					}
					@Override
					protected void done(List<T> data) {
						refresh(data);
					}
				};
				currentLoader.execute();
			}
		} else {
			refresh(loadData());
		}
	}
	
	/**
	 * Replaces the combo box values with the given data and initializes the setting if needed.
	 * 
	 * @param data the loaded data
	 */
	public void refresh(List<T> data) {
		// Clearing and refilling the model can fire combo box action events, so the owner may
		// start dependent reloads while this refresh is still in progress.
		comboModel.removeAllElements();
		// filter must not return null; null elements in its result are skipped.
		for (T s : filter(data)) {
			if (s != null) {
				comboModel.addElement(s);
			}
		}
		
		// initialize runs only once, after the first successful refresh.
		if (!isInitialized()) {
			initialize();
		}
	}
	
	/**
	 * Filters the data.
	 * <P>
	 * Default method returns the <code>data</code> parameter.
	 * 
	 * @param data the list of data 
	 * 
	 * @return the filtered list, by default the <code>data</code> parameter
	 */
	public List<T> filter(List<T> data) {
		return data;
	}
	
	private abstract class DataLoader extends SwingWorker<List<T>, Object> {

		@Override
		protected abstract List<T> doInBackground() throws Exception;
		
		protected abstract void done(List<T> data);
		
		@Override
		protected void done() {
			try {
				done(get());
			} catch (InterruptedException | ExecutionException e) {
				// When loading fails, the exception is printed and the combo box keeps its
				// previous contents.
				e.printStackTrace();
			}
		}
	}
}
