/*
 * Exposes the inherited HomeActivity under this package's own class name, adding nothing.
 */
package com.fenletix.lederman;

import com.fenletix.payAndNonRenew.HomeActivity;

public class Act_Splash extends HomeActivity {}
