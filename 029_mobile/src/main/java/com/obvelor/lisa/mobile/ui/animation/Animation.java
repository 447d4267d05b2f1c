/*
 * A Swing timer drives the sprites. On each tick it drops finished sprites, snapshots the rest
 * into buffer, asks every registered component to repaint and then advances each sprite's frame
 * index. Components call paint from their own painting code to draw that snapshot. The sprites
 * list is the lock for all shared state. The timer stops and discards itself once no sprites
 * remain, so start must be called again after new sprites are added.
 */
package com.obvelor.lisa.mobile.ui.animation;

import com.obvelor.lisa.mobile.utils.AssertUtils;

import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * An {@link Animation} is a group of one or more {@link Sprite}s that are
 * advanced and drawn together on a shared timer.
 */
public class Animation {
	/**
	 * Replaced as a whole and never changed in place, so paint can iterate it without holding the
	 * lock.
	 */
	private List<Sprite> buffer = Collections.emptyList();
	private List<JComponent> components = new ArrayList<JComponent>();
	private int delay = 50;
	private List<Sprite> sprites = new LinkedList<Sprite>();
	private Timer timer;

	public Animation(int delay) {
		this.delay = delay;
	}

	public void addComponent(JComponent component) {
		synchronized (sprites) {
			// Adding a component twice keeps one entry, so it is repainted once per tick.
			if (!components.contains(component)) {
				components.add(component);
			}
		}
	}

	public void addSprite(Sprite sprite) {
		AssertUtils.assertArgument(sprite != null, "The sprite cannot be null");
		synchronized (sprites) {
			// The back-reference is set even when the sprite is already in the list.
			sprite.setAnimation(this);
			if (!sprites.contains(sprite)) {
				sprites.add(sprite);
			}
		}
	}

	public int getDelay() {
		return delay;
	}

	public void paint(JComponent c, Graphics g) {
		for (Sprite sprite : buffer) {
			sprite.paint(c, g);
		}
	}

	public void removeComponent(JComponent component) {
		synchronized (sprites) {
			components.remove(component);
		}
	}

	public void removeSprite(Sprite sprite) {
		AssertUtils.assertArgument(sprite != null, "The sprite cannot be null");
		synchronized (sprites) {
			sprite.setAnimation(null);
			sprites.remove(sprite);
		}
	}

	public void start() {
		synchronized (sprites) {
			// A running timer makes this a no-op; otherwise a fresh timer is built.
			if (timer != null && timer.isRunning()) {
				return;
			}
			// The initial delay of zero makes the first tick fire at once, and setDelay below sets
			// the spacing of later ticks.
			timer = new Timer(0, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					synchronized (sprites) {
						if (sprites.size() == 0) {
							buffer = Collections.emptyList();
							timer.stop();
							timer = null;
							return;
						}
						List<Sprite> removed = new ArrayList<Sprite>();
						for (Sprite sprite : sprites) {
							if (sprite.done()) {
								removed.add(sprite);
							}
						}
						sprites.removeAll(removed);
						buffer = new LinkedList<Sprite>(sprites);
						for (JComponent component : components) {
							component.repaint();
						}
						for (Sprite sprite : sprites) {
							sprite.setFrameIndex(sprite.getFrameIndex() + 1);
						}
					}
				}
			});
			timer.setRepeats(true);
			timer.setDelay(getDelay());
			timer.start();
		}
	}

	/**
	 * Also clears the sprites, so a later start finds none and stops on its first tick unless
	 * sprites are added again.
	 */
	public void stop() {
		synchronized (sprites) {
			sprites.clear();
			buffer = Collections.emptyList();
			if (timer != null && timer.isRunning()) {
				timer.stop();
				timer = null;
			}
		}
	}
}
