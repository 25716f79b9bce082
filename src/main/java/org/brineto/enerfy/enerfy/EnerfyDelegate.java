package org.brineto.enerfy.enerfy;

/**
 * The activity that hosts the Drive plugin.
 */
public interface EnerfyDelegate {
}
