/*
 * Hosts the native renderer in an OpenGL ES 2 surface and forwards touch and key input to the
 * native side. init installs a context factory for a version 2 context and a chooser that wants
 * exact color sizes plus minimum depth and stencil, then starts the static Renderer, whose
 * callbacks run native init, resize and per-frame drawing on the GL thread. The static IsValid
 * flag is set once the surface is created and blocks input until native rendering is ready.
 * ShutDown and WaitShutdown form a handshake on the SignalDestroyed monitor, so a thread can block
 * until shutdown has been signalled.
 */
package com.sydatro;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

class egGLView extends GLSurfaceView {
        
        /**
         * Kept so onTouchEvent can refuse events before a renderer exists.
         */
        private Renderer m_Renderer;
        /**
         * Static, so every instance shares this one monitor, while the flag it guards belongs to
         * each instance.
         */
        public static Object SignalDestroyed = new Object();
        /**
         * Set once and never cleared, so any WaitShutdown after the first ShutDown returns at
         * once.
         */
        private boolean m_bShutDown = false; // guarded by SignalDestroyed
        
        // atomic flag set when onSurfaceCreated is called, and we can receive messages
        public static AtomicBoolean IsValid = new AtomicBoolean( false );
        
        public egGLView(Context context) {
                /*
                 * by default set to RGB R5 G6 B5, no alpha, depth 0, stencil 0
                 */
                super(context);
                // With these sizes ConfigChooser needs an exact RGB565 config with no alpha; depth
                // and stencil of 0 accept any config.
                init(5,6,5,0,0,0);
        }
        
        public egGLView(Context context, int aR, int aG, int aB, int aAlpha, int aDepth, int aStencil)
        {
                super(context);
                init(aR, aG, aB, aAlpha, aDepth, aStencil);
        }
        
        private void init(int aR, int aG, int aB, int aAlpha, int aDepth, int aStencil)
        {
                // Both factories must be installed before setRenderer, which starts the GL thread;
                // GLSurfaceView throws if they are set afterwards.
                setEGLContextFactory(new ContextFactory());
                
                setEGLConfigChooser(new ConfigChooser(aR, aG, aB, aAlpha, aDepth, aStencil));
                
                setRenderer(m_Renderer = new Renderer());
        }                

        public void ShutDown()
        {
                // Cleared before the native shutdown so touch and key events stop reaching native
                // code first.
                IsValid.set( false );
                
                // Runs on whichever thread calls ShutDown, not on the GL thread.
                egNative.RenderShutdown();
                
                try {
                	
                    synchronized (SignalDestroyed) {            
                        // The flag is set under the lock before notifying, so a waiter that checks
                        // it later does not block, and one that is already waiting wakes up.
                        m_bShutDown = true;
                        SignalDestroyed.notifyAll();
                    }
                    
                } catch (Exception e) {
                	
                    egNative.LogError("Exception thrown: " + e);
                    
                }
        }
        
        public void WaitShutdown()
        {
                try {
                    synchronized (SignalDestroyed) {
                        // The loop re-checks the flag after each wake-up; an interrupt is caught
                        // and logged, and the method returns with the flag still unset.
                        while (!m_bShutDown)
                            SignalDestroyed.wait();
                    }
                } catch (Exception e) {
                	egNative.LogError("Exception thrown: " + e);
                }
        }
        
        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
                if ( IsValid.get() == false || m_Renderer == null )
                        return false;
        	/*
                 * Handle multi-touch screens.
                 */
                int act=event.getAction();
                // For secondary pointer events, the action value also holds the index of the
                // pointer that changed; e.g. a second finger going down gives ACTION_POINTER_DOWN
                // with index 1.
                int pointerIndex=(act&MotionEvent.ACTION_POINTER_ID_MASK)>>MotionEvent.ACTION_POINTER_ID_SHIFT;
                switch (act&MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // A fresh gesture has only one pointer, at index 0.
                    egNative.TouchRegister(event.getPointerId(0),event.getX(),event.getY());
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // A move event carries every active pointer, so each is re-registered under
                    // its own id.
                    for (int i=0;i<event.getPointerCount();i++) {
                            egNative.TouchRegister(event.getPointerId(i),event.getX(i),event.getY(i));
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                // All three end the gesture for the pointer at index 0; by ACTION_UP it is the
                // last one left.
                case MotionEvent.ACTION_UP:
                    egNative.TouchRelease(event.getPointerId(0));
                    return true;
                case MotionEvent.ACTION_POINTER_DOWN:
                    egNative.TouchRegister(event.getPointerId(pointerIndex),event.getX(pointerIndex),event.getY(pointerIndex));
                    return true;
                case MotionEvent.ACTION_POINTER_UP:
                    egNative.TouchRelease(event.getPointerId(pointerIndex));
                    return true;
                default:
                        break;
                }
                return false;
        }
        
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event)
        {
                if ( IsValid.get() == false )
                        return false;
                egNative.KeyRegister(keyCode);
                // Returns false even after forwarding, so the key also goes on to the default
                // handling, such as the activity's back key.
                return false;
        }
        
        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event)
        {
                if ( IsValid.get() == false )
                        return false;
                egNative.KeyRelease(keyCode);
                return false;
        }

        /**
         * Static, so it holds no reference to the view; every callback runs on the GL thread.
         */
        private static class Renderer implements GLSurfaceView.Renderer {
                public void onDrawFrame(GL10 gl) {
                        // Called for each frame on the GL thread; the render mode is left at its
                        // default, which is continuous.
                        egNative.RenderFrame();
                }
                
                public void onSurfaceChanged(GL10 gl, int w, int h) {
                        /*
                        * surface size has changed, notifies native code about it
                        */
                        egNative.RenderResize(w,h);
                }
                
                /**
                 * GLSurfaceView calls this again after the EGL context is lost and recreated, so
                 * RenderInit can run more than once.
                 */
                public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                        /*
                        * surface has been created, initialize native rendering
                        */
                        egNative.RenderInit();
                        
                        // mark us as valid so we can receive touch  messages, etc
                        IsValid.set( true );
                }
        }
        
        private static class ContextFactory implements GLSurfaceView.EGLContextFactory {
                private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
                public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
                        // Drains any earlier EGL errors so the check after the call reports only
                        // those from eglCreateContext.
                        checkEglError("Before eglCreateContext", egl);
                        // Asks for client version 2, the OpenGL ES 2 context the native renderer
                        // draws with.
                        int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
                        EGLContext context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attrib_list);
                        checkEglError("After eglCreateContext", egl);
                        return context;
                }
                
                public void destroyContext(EGL10 egl, EGLDisplay display,EGLContext context) {
                        egl.eglDestroyContext(display, context);
                }
        }
        
        private static void checkEglError(String prompt, EGL10 egl) {
                int error;
                // Keeps reading until EGL_SUCCESS, logging each pending error code in hex.
                while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS) {
                        egNative.LogError(String.format("%s: EGL error: 0x%x", prompt, error));
                }
        }
        
        private static class ConfigChooser implements GLSurfaceView.EGLConfigChooser {
                protected int mRedSize;
                protected int mGreenSize;
                protected int mBlueSize;
                protected int mAlphaSize;
                protected int mDepthSize;
                protected int mStencilSize;        
                private static int EGL_OPENGL_ES2_BIT = 4;
                /**
                 * A loose first filter, at least 4 bits per color channel and ES2 renderable; the
                 * exact size match happens in the second chooseConfig.
                 */
                private static int[] s_configAttribs2 =
                {
                        EGL10.EGL_RED_SIZE, 4,
                        EGL10.EGL_GREEN_SIZE, 4,
                        EGL10.EGL_BLUE_SIZE, 4,
                        EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                        EGL10.EGL_NONE
                };
                public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
                        /*
                        * Get the number of minimally matching EGL configurations
                        */
                        int[] num_config = new int[1];
                        // The first call passes no array and only counts matching configs.
                        egl.eglChooseConfig(display, s_configAttribs2, null, 0, num_config);
                        
                        int numConfigs = num_config[0];
                        if (numConfigs <= 0) {
                                throw new IllegalArgumentException("No configs match configSpec");
                        }
                        /*
                        * Allocate then read the array of minimally matching EGL configs
                        */
                        EGLConfig[] configs = new EGLConfig[numConfigs];
                        // The second call fills an array of exactly that count.
                        egl.eglChooseConfig(display, s_configAttribs2, configs, numConfigs,num_config);
                        // Returns null when no config has the exact color sizes.
                        return chooseConfig(egl, display, configs);
                }
                private int findConfigAttrib(EGL10 egl, EGLDisplay display,EGLConfig config, int attribute, int defaultValue) {
                        
                        // mValue is one shared scratch slot, read right after each query.
                        if (egl.eglGetConfigAttrib(display, config, attribute, mValue)) {
                                return mValue[0];
                        }
                        // A failed query counts as 0, which still passes the minimum depth and
                        // stencil checks of 0.
                        return defaultValue;
                }
                public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display,EGLConfig[] configs) {
                        for (EGLConfig config : configs) {
                                int d = findConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
                                int s = findConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);
                                // Depth and stencil are minimums, while color and alpha must match
                                // exactly; configs are tried in the order EGL returned them, and
                                // the first match wins.
                                if ((d >= mDepthSize) && (s >= mStencilSize)) {
                                        int r = findConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
                                        int g = findConfigAttrib(egl, display, config,EGL10.EGL_GREEN_SIZE, 0);
                                        int b = findConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
                                        int a = findConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);
                                        if ((r == mRedSize) && (g == mGreenSize) &&
                                                        (b == mBlueSize) && (a == mAlphaSize)) {
                                                return config;
                                        }
                                }
                        }
                        return null;
                }
                public ConfigChooser(int r, int g, int b, int a, int depth, int stencil) {
                        mRedSize = r;
                        mGreenSize = g;
                        mBlueSize = b;
                        mAlphaSize = a;
                        mDepthSize = depth;
                        mStencilSize = stencil;
                }
                
                private int[] mValue = new int[1];
        }
}
