/*
 * A final class that declares no fields, constructors or methods.
 */
package com.ixvinix.pt.adp.view.inread;

public final class InreadAdSchedule {
}
