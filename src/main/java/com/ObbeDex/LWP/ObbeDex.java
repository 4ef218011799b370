/*
 * Subclass of PVRShell that adds nothing; all behaviour is inherited.
 */
package com.ObbeDex.LWP;

import com.telrozo.PVRShell.PVRShell;

public class ObbeDex extends PVRShell {
}
