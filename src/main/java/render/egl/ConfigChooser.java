/*
 * Chooses the EGL config for a display, as BaseConfigChooser does.
 */
package render.egl;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

interface ConfigChooser
{
	EGLConfig chooseConfig( EGL10 egl, EGLDisplay display);	
}
