package com.ixvatro.common.mapGL;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

/**
 * A view for a GL map which calls a separate renderer to render a surface for an Android View.
 * <p>
 * Users of this view should call the {@link #setRenderer(TileGLRenderer) setRenderer} method to
 * configure the view's rendering capabilities before using it.
 * setRenderer creates and starts a special GL thread, on which the Renderer's
 * methods are called.
 * <p/>
 * <h3>Threading</h3>
 * The Renderer is called on a separate thread, so that rendering
 * performance is decoupled from the UI thread.
 * <p/>
 * EGL10 is used to provide the surface on which the tiles are rendered.
 * Each tile is identified by a key made of its row, its column and the zoomlevel.
 */
public class MapGLView extends SurfaceView implements SurfaceHolder.Callback, MainLoop.HeartbeatListener,
                                                     TileManager.TileListener
{

    /**
     * The Renderer interface defines the methods all renderers require in order to work with the GL graphics.
     */
    public interface Renderer
    {
        /**
         * Draw the current frame.
         * @param gl An object which includes the OpenGL methods
         */
        public void drawFrame(GL10 gl);

        /**
         * @return the EGL configuration specification desired by the renderer.
         * <p>
         * Example: <br>
         * int[] configSpec = {<br>
         * // defaults <br>
         * EGL10.EGL_RED_SIZE, 5,<br>
         * EGL10.EGL_GREEN_SIZE, 6,<br>
         * EGL10.EGL_BLUE_SIZE, 5,<br>
         * // no alpha <br>
         * EGL10.EGL_DEPTH_SIZE, 0,<br>
         * EGL10.EGL_STENCIL_SIZE, 0,<br>
         * EGL10.EGL_NONE<br>
         * }; <br>
         */
        public int[] getConfigSpec();

        /**
         * This is called just before the context is destroyed
         *
         * @param gl is the gldrawer on which one can draw.
         */
        void shutdown(GL10 gl);

        /**
         * Adjust the OpenGL view, whenever the size has changed.
         *
         * @param gl     The gl, which can be used to draw.
         * @param width  - the new width of the surface
         * @param height - the new height of the surface
         */
        public void sizeChanged(GL10 gl, int width, int height);

        /**
         * Called when the surface is created or recreated.
         * <p/>
         * Called when the rendering thread starts and whenever
         * the EGL context has been recreated after a pause.
         *
         * @param gl is the drawer on which one can draw
         */
        void surfaceCreated(GL10 gl);

    }

    /**
     * An interface that customizes MapGLView in terms of GL methods relation.
     * <p>
     * In some situations, it is desirable to have the ability to manipulate something
     * in the GL thread, near the OpenGL calls. This interface offers this.
     */
    public interface GLWrapper
    {
        /**
         * Wraps a gl interface in another gl interface.
         *
         * @param gl
         * @return the wrapping gl interface.
         */
        GL  wrap(GL gl);
    }

    private final static Semaphore sEglSemaphore = new Semaphore(1);

    private final MapConfiguration config;

    private GLThread mGLThread;

    /**
     * The offsets in the grid,
     * which is the width/height of a picture,
     * and the texture coordinates.
     */
    private Grid tileGrid;

    /**
     * Center of the map (not referencing pixels).
     */
    private final Odv center = new Odv();

    private GLWrapper mGLWrapper;

    /**
     * Starts true so the first frame creates the EGL surface. The GL thread reads and clears it
     * under its own lock.
     */
    private boolean mSizeChanged = true;

    private SurfaceHolder mHolder;

    private final float SPRITE_HEIGHT = 256f;
    private final float SPRITE_WIDTH = 256f;

    private float touchX;
    private float touchY;

    private int zoomlevel = 0;

    /**
     * A Renderer object; it is called by the GL thread.
     */
    private TileGLRenderer renderer;

    private TileManager tileManager;

    public MapGLView(Context context, AttributeSet attributeSet, MapConfiguration config)
    {
        super(context, attributeSet);
        this.config = config;
        init();
    }

    public MapGLView(Context context, MapConfiguration config)
    {
        super(context);
        this.config = config;
        init();
    }

    public SurfaceHolder getSurfaceHolder()
    {
        return mHolder;
    }

    private void init()
    {
        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed
        mHolder = getHolder();
        mHolder.addCallback(this);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_GPU);

        // The first index represents the column, the second the row.
        tileGrid = new Grid(2, 2, false);

        // First row
        tileGrid.set(0, 0, 0.0f, 0.0f,
                     0.0f, 0.0f,
                     1.0f, null);
        tileGrid.set(1, 0, SPRITE_WIDTH, 0.0f,
                     0.0f, 1.0f,
                     1.0f, null);

        // Second row
        tileGrid.set(0, 1, 0.0f, SPRITE_HEIGHT,
                     0.0f, 0.0f,
                     0.0f, null);
        tileGrid.set(1, 1, SPRITE_WIDTH, SPRITE_HEIGHT,
                     0.0f, 1.0f,
                     0.0f, null);

        // Initial view. If the configuration lacks this zoom level, refreshTiles does nothing and
        // the pixel conversions return Integer.MIN_VALUE.
        zoomlevel = 3;
        center.setCoords(4_471_098, 827_000);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        mGLThread.requestExitAndWait();
    }

    /**
     * Inform the view that the activity is paused.
     */
    public void onPause()
    {
        mGLThread.onPause();
    }

    /**
     * Inform the view that the activity is resumed.
     */
    public void onResume()
    {
        mGLThread.onResume();
    }

    /**
     * Create a sprite for the loaded tile and place it at the pixel position of its coordinate.
     *
     * @param coord - the coordinate of the tile, may be null
     */
    @Override
    public void onTileLoaded(String key, Bitmap tile, Odv coord)
    {
        // A tile of a zoom level left while it loaded is not shown.
        if (!key.endsWith("_" + zoomlevel))
            return;
        GLSprite sprite = new GLSprite(tile);
        sprite.setKey(key);

        if (coord != null)
        {
            // The position is computed against the current center and zoom level. With no coord,
            // the sprite keeps its default position.
            sprite.x = toPixelX(coord.getCoordX());
            // Placed one tile height above the converted y of its coordinate.
            sprite.y = toPixelY(coord.getCoordY()) - tile.getHeight();
        }
        sprite.width = tile.getWidth();
        sprite.height = tile.getHeight();
        sprite.setGrid(tileGrid);

        renderer.addSprite(sprite);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent)
    {
        int action = motionEvent.getAction();

        Log.v("MotionEvent", "Action=" + action);
        if (action == MotionEvent.ACTION_DOWN)
        {
            touchX = motionEvent.getX();
            touchY = motionEvent.getY();
        }

        if (action == MotionEvent.ACTION_MOVE)
        {
            float mTouchX = motionEvent.getX();
            float mTouchY = motionEvent.getY();

            float dx = mTouchX - touchX;
            float dy = mTouchY - touchY;

            // Screen y grows downward, so the sprite shift uses -dy.
            renderer.moveSprites(dx, -dy);

            MapConfiguration.ZoomlevelConfiguration mapConfig = config.getZoomlevel(zoomlevel);

            if (mapConfig != null)
            {
                // Real units per pixel. For example, realWidth 1,024,000 over 4 tiles of 256 px
                // gives 1000 units per pixel. The y scale reuses it, assuming square pixels in
                // real units.
                double mX = mapConfig.realWidth / (mapConfig.numberOfTilesX * mapConfig.tilePixelWidth);
                double mY = mX;
                double posX = center.getCoordX() - dx * mX;
                double posY = center.getCoordY() - dy * mY;
                // Every move recomputes the visible tile range and requests the missing tiles.
                setViewport(posX, posY);
            }

            // The last position is stored after every move, so dx and dy are deltas since the
            // previous event, not since ACTION_DOWN.
            touchX = mTouchX;
            touchY = mTouchY;
        }

        super.onTouchEvent(motionEvent);
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        mGLThread.onWindowFocusChanged(hasFocus);
    }

    /**
     * Refreshes the tiles based on the offset and the visible number of pictures based on the size of the screen (mWidth, mHeight).
     *
     */
    protected void refreshTiles()
    {
        MapConfiguration.ZoomlevelConfiguration mapConfig = config.getZoomlevel(zoomlevel);

        if (mapConfig == null)
            return;

        double centerXRelative = center.getCoordX() - mapConfig.realOffsetX;
        double centerYRelative = center.getCoordY() - mapConfig.realOffsetY;

        int SPRITE_COUNT_X_MIDDLE = (int) (centerXRelative / mapConfig.getRealTileWidth());
        int SPRITE_COUNT_Y_MIDDLE = (int) (centerYRelative / mapConfig.getRealTileHeight());
        // Tiles needed to cover the view plus one spare on each side. For example, 1080 px wide
        // with 256 px tiles gives 1080/256 + 2 = 6, so 3 columns on either side of the middle one.
        // Right after setRenderer, mWidth is still 0, which gives 2, i.e. a 3×3 block.
        int SPRITE_COUNT_X = mGLThread.mWidth / mapConfig.tilePixelWidth + 2;
        int SPRITE_COUNT_Y = mGLThread.mHeight / mapConfig.tilePixelHeight + 2;

        // Clamp the tile range to the borders of the map.
        int startI = (SPRITE_COUNT_X_MIDDLE - SPRITE_COUNT_X / 2);
        int startJ = (SPRITE_COUNT_Y_MIDDLE - SPRITE_COUNT_Y / 2);

        // The range is clamped to 0..numberOfTilesX-1 and 0..numberOfTilesY-1. A range lying
        // wholly outside the map leaves start > end, and no tile is requested.
        if (startI < 0)
            startI = 0;
        int endI = (SPRITE_COUNT_X_MIDDLE + SPRITE_COUNT_X / 2);
        if (endI >= mapConfig.numberOfTilesX)
            endI = mapConfig.numberOfTilesX - 1;
        if (startJ < 0)
            startJ = 0;
        int endJ = (SPRITE_COUNT_Y_MIDDLE + SPRITE_COUNT_Y / 2);
        if (endJ >= mapConfig.numberOfTilesY)
            endJ = mapConfig.numberOfTilesY - 1;

        double startX = startI * mapConfig.getRealTileWidth() + mapConfig.realOffsetX;
        double startY = startJ * mapConfig.getRealTileHeight() + mapConfig.realOffsetY;

        for (int i = startI; i <= endI; i++)
        {
            for (int j = startJ; j <= endJ; j++)
            {
                // Key is row_column_zoomlevel. Tiles the renderer already holds are not requested
                // again, so repeated refreshes during a drag only fetch new ones.
                String key = j + "_" + i + "_" + zoomlevel;
                if (!renderer.containsSprite(key))
                {
                    Odv coord = new Odv();
                    // This equals i * tileWidth + realOffsetX, i.e. the real coordinate of the
                    // tile's origin.
                    coord.setCoords(startX + (i - startI) * mapConfig.getRealTileWidth(), startY + (j - startJ) * mapConfig.getRealTileHeight());
                    tileManager.getTile(key, coord);
                }
            }
        }

    }

    /**
     * Set the GL runnable event.
     * <p>
     * While a runnable event is set, the GL-thread
     * executes it at the start of every frame.
     *
     * @param ev
     */
    public void setEvent(Runnable ev)
    {
        mGLThread.setEvent(ev);
    }

    /**
     * Install a custom GLWrapper. If using GL Debugging, this would be the place to put it.
     */
    public void setGLWrapper(GLWrapper gLWrapper)
    {
        this.mGLWrapper = gLWrapper;
    }

    /**
     * Set the GLRenderer. The drawing happens in a separate thread,
     * so the UI-thread is free to do other stuff.
     * <p/>
     * This method also instantiates and starts the GLThread and the tile manager.
     *
     * @param renderer
     */
    public void setRenderer(TileGLRenderer renderer)
    {
        this.renderer = renderer;
        // mGLThread is created only here, so setRenderer must run before any lifecycle or surface
        // callback reaches the view.
        mGLThread = new GLThread(renderer);
        mGLThread.start();

        String baseUrl = AppConfig.getInstance().Map_Layer1_BaseUrl;
        String ext = AppConfig.getInstance().Map_Layer1_Extension;
        tileManager = new TileManager(baseUrl, ext, this);

        // Runs before the GL thread reports a size, so the first request covers only the 3×3 block
        // around the center.
        refreshTiles();
    }

    public void setViewport(double x, double y, int zoomlevel)
    {
    }

    /**
     * @param x in realWidth
     * @param y in realHeight
     */
    public void setViewport(double x, double y)
    {
        center.setCoords(x, y);
        // Re-get all tiles on Map
        refreshTiles();
    }

    public void freeMemory()
    {
    }

    public Object getCenter()
    {
        return null;
    }

    public String getZoomlevel()
    {
        return null;
    }

    public void setZoomlevel(int zoomlevel)
    {

    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int width, int height)
    {
        // Marks the size changed, so the next frame recreates the EGL surface and calls
        // sizeChanged.
        mGLThread.onWindowResize(width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder)
    {
        mGLThread.surfaceCreated();

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder)
    {
        // Surface will be destroyed when we return
        mGLThread.surfaceDestroyed();
    }

    /**
     * Convert a coord in realWidth (e.g. meter, or lon), to pixels
     * @param lon
     * @return the pixel x position, or Integer.MIN_VALUE if the zoomlevel is unknown
     */
    protected int toPixelX(double lon)
    {
        MapConfiguration.ZoomlevelConfiguration mapConfig = config.getZoomlevel(zoomlevel);

        if(mapConfig==null)
            return Integer.MIN_VALUE;

        // Pixels per real unit, the inverse of the drag scale. With 4 tiles of 256 px over
        // 1,024,000 units it is 0.001, so a point 50,000 units right of the center lands 50 px
        // right of mid-screen. The cast truncates toward zero.
        double pixelWidthInWorld = mapConfig.tilePixelWidth * mapConfig.numberOfTilesX / mapConfig.realWidth;
        int pX = (int) ((lon - center.getCoordX()) * 1f * pixelWidthInWorld);

        // Pixel positions are relative to the GL thread's last known width, which is 0 before the
        // first surfaceChanged.
        return mGLThread.mWidth / 2 + pX;
    }

    /**
     * Convert a coord in realHeight (e.g. meter, or lat), to pixels
     * @param lat
     * @return the pixel y position, or Integer.MIN_VALUE if the zoomlevel is unknown
     */
    protected int toPixelY(double lat)
    {
        MapConfiguration.ZoomlevelConfiguration mapConfig = config.getZoomlevel(zoomlevel);

        if(mapConfig==null)
            return Integer.MIN_VALUE;

        double pixelHeightInWorld = mapConfig.tilePixelHeight * mapConfig.numberOfTilesY / mapConfig.realHeight;
        int pX = (int) ((lat - center.getCoordY()) * 1f * pixelHeightInWorld);

        // Subtracted because real y grows upward while screen y grows downward.
        return mGLThread.mHeight / 2 - pX;
    }

    public void zoomIn()
    {
        if(config==null)
            return;

        // The zoom level stays within 0..getNumberOfZoomlevels()-1. A new level drops the sprites
        // of the old one and requests its own tiles.
        if(zoomlevel < config.getNumberOfZoomlevels()-1)
        {
            zoomlevel++;
            renderer.setSprites(new ArrayList<GLSprite>());
            refreshTiles();
        }
    }

    public void zoomOut()
    {
        if(config==null)
            return;

        if(zoomlevel > 0)
        {
            zoomlevel--;
            renderer.setSprites(new ArrayList<GLSprite>());
            refreshTiles();
        }
    }



    /**
     * This thread has the responsibility to call renderer methods and
     * to update the surface.
     */
    class GLThread extends Thread
    {

        private EglHelper mEglHelper;

        private boolean mContextLost;

        private boolean mPaused;

        private boolean mHasFocus = true;

        private boolean mHasSurface;

        private boolean mDone = false;

        private int mWidth = 0;

        private int mHeight = 0;

        private final Renderer mRenderer;

        private Runnable mEvent;

        GLThread(Renderer renderer)
        {
            super();
            mRenderer = renderer;
            setName("GLThread");
        }

        public void clearEvent()
        {
            synchronized (this)
            {
                mEvent = null;
            }
        }

        private void guardedRun() throws InterruptedException
        {
            mEglHelper = new EglHelper();
            int[] configSpec = mRenderer.getConfigSpec();
            mEglHelper.start(configSpec);
            boolean needSurfaceCreated = true;
            boolean needSurfaceChanged = true;
            GL10 gl = null;
            boolean isPaused = false;
            while (!mDone)
            {
                ProfileRecorder.sSingleton.start(3);

                boolean sizeChanged;
                int width;
                int height;
                synchronized (this)
                {
                    // While an event is set, it runs once per frame under the thread's lock,
                    // before the pause check. A long event therefore blocks the UI-thread setters
                    // that synchronize on this thread.
                    if (mEvent != null)
                    {
                        ProfileRecorder.sSingleton.start(2);
                        mEvent.run();
                        ProfileRecorder.sSingleton.stop(2);
                    }

                    // Handle state changes
                    if (mPaused)
                    {
                        isPaused = true;
                        mEglHelper.finish();
                    }

                    if (needToWait())
                    {
                        // The condition is re-checked after each wake-up. Any notify (resume,
                        // focus, surface, exit) lands here, and only mDone or all conditions
                        // clearing lets the loop continue.
                        while (needToWait())
                        {
                            wait();
                        }
                    }

                    if (mDone)
                    {
                        break;
                    }

                    // Size and flag are copied under the lock so the rest of the frame sees one
                    // consistent width and height even if surfaceChanged updates them on the UI
                    // thread meanwhile.
                    sizeChanged = mSizeChanged;
                    width = mWidth;
                    height = mHeight;
                    mSizeChanged = false;
                }
                // Pausing ran finish(), which destroyed the context and display. So EGL is started
                // again here, and both surfaceCreated and a new window surface are forced, because
                // every GL object from before the pause is gone.
                if (isPaused)
                {
                    mEglHelper.start(configSpec);
                    isPaused = false;
                    needSurfaceCreated = true;
                    sizeChanged = true;
                }

                if (sizeChanged)
                {
                    gl = (GL10) mEglHelper.createSurface(mHolder);
                    needSurfaceChanged = true;
                }

                if (needSurfaceCreated)
                {
                    mRenderer.surfaceCreated(gl);
                    needSurfaceCreated = false;
                }

                if (needSurfaceChanged)
                {
                    mRenderer.sizeChanged(gl, width, height);
                    needSurfaceChanged = false;
                }

                // Until the first surfaceChanged, mWidth and mHeight are 0, so frames are neither
                // drawn nor swapped, though the surface and renderer callbacks have already run.
                if ((width > 0) && (height > 0))
                {
                    ProfileRecorder.sSingleton.start(0);

                    // Draw
                    mRenderer.drawFrame(gl);
                    ProfileRecorder.sSingleton.stop(0);

                    // SWAP
                    ProfileRecorder.sSingleton.start(1);
                    if (!mEglHelper.swap())
                    {
                        synchronized (this)
                        {
                            mContextLost = true;
                        }
                        mEglHelper.finish();
                        isPaused = true;
                    }
                    ProfileRecorder.sSingleton.stop(1);
                }

                ProfileRecorder.sSingleton.stop(3);
                ProfileRecorder.sSingleton.endFrame();
            }

            // gl is non-null only if a surface was created at least once. The renderer is shut
            // down before finish() so its context can still be current.
            if (gl != null)
            {
                mRenderer.shutdown(gl);
            }
            mEglHelper.finish();
        }

        private boolean needToWait()
        {
            return (mPaused || !mHasFocus || !mHasSurface || mContextLost) && (!mDone);
        }

        public void onPause()
        {
            synchronized (this)
            {
                mPaused = true;
            }
        }

        public void onResume()
        {
            synchronized (this)
            {
                mPaused = false;
                notify();
            }
        }

        public void onWindowFocusChanged(boolean hasFocus)
        {
            synchronized (this)
            {
                mHasFocus = hasFocus;
                // Only gaining focus needs a wake-up; losing focus is picked up by needToWait on
                // the next frame.
                if (mHasFocus == true)
                {
                    notify();
                }
            }
        }

        public void onWindowResize(int w, int h)
        {
            synchronized (this)
            {
                mWidth = w;
                mHeight = h;
                mSizeChanged = true;
            }
        }

        public void requestExitAndWait()
        {
            // don't call this from GLThread thread or it is a guaranteed
            // deadlock!
            synchronized (this)
            {
                // mDone also makes needToWait false, so a thread blocked in wait() leaves the
                // loop. The caller then blocks in join until guardedRun has released EGL.
                mDone = true;
                notify();
            }
            try
            {
                join();
            }
            catch (InterruptedException ex)
            {
                // The interrupt flag is restored so the caller can still see it.
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void run()
        {
            try
            {
                // The semaphore is static with one permit, so only one GLThread of all MapGLView
                // instances holds EGL at a time. A second view's thread blocks here until the
                // first one exits, and returns without rendering if interrupted while waiting.
                sEglSemaphore.acquire();
            }
            catch (InterruptedException e)
            {
                return;
            }
            try
            {
                guardedRun();
            }
            catch (InterruptedException e)
            {
                // fall thru and exit normally
            }
            finally
            {
                sEglSemaphore.release();
            }
        }

        public void setEvent(Runnable ev)
        {
            synchronized (this)
            {
                mEvent = ev;
            }
        }

        /**
         * When the surface is created, we can set mHasSurface to true.
         */
        public void surfaceCreated()
        {
            synchronized (this)
            {
                mHasSurface = true;
                mContextLost = false;
                notify();
            }
        }

        /**
         * When the surface is destroyed, we can set mHasSurface to false.
         */
        public void surfaceDestroyed()
        {
            synchronized (this)
            {
                mHasSurface = false;
                notify();
            }
        }
    }


    @Override
    public void onHeartbeat(long currentTimeMillis)
    {

    }

    private class EglHelper
    {
        EGL10 mEgl;

        EGLDisplay mEglDisplay;

        EGLSurface mEglSurface;

        EGLConfig mEglConfig;

        EGLContext mEglContext;

        public EglHelper()
        {

        }

        /**
         * Create an egl surface for the current SurfaceHolder surface.
         * <p/>
         * If a surface already exists, destroy it before creating the new
         * surface.
         *
         * @return a gl interface, which can be used through this.
         */
        public GL createSurface(SurfaceHolder mHolder)
        {
            /**
             * The window size has changed, so we need to create a new
             * surface.
             */
            if (mEglSurface != null)
            {

                /**
                 * Unbind and destroy the old EGL surface, if
                 * there is one.
                 */
                mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
            }

            /**
             * Create an EGL surface we can render into.
             */
            mEglSurface = mEgl.eglCreateWindowSurface(mEglDisplay, mEglConfig, mHolder, null);

            /**
             * Before we can issue GL commands, we need to make sure
             * the context is current and bound to a surface.
             */
            mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext);

            GL gl = mEglContext.getGL();
            if (mGLWrapper != null)
            {
                gl = mGLWrapper.wrap(gl);
            }

            return gl;
        }

        /**
         * Display the current render surface.
         *
         * @return false if the EGL context was lost, true otherwise.
         */
        public boolean swap()
        {
            mEgl.eglSwapBuffers(mEglDisplay, mEglSurface);

            // Returns false only for EGL_CONTEXT_LOST; other EGL errors count as success.
            return mEgl.eglGetError() != EGL11.EGL_CONTEXT_LOST;
        }

        /**
         * Free the display.
         * <p/>
         * Set the surface, context and display on null again.
         */
        public void finish()
        {
            // Each handle is nulled after release, so a second finish() (after a pause and then at
            // exit) does nothing. The order is surface, then context, then display.
            if (mEglSurface != null)
            {
                mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
                mEglSurface = null;
            }
            if (mEglContext != null)
            {
                mEgl.eglDestroyContext(mEglDisplay, mEglContext);
                mEglContext = null;
            }
            if (mEglDisplay != null)
            {
                mEgl.eglTerminate(mEglDisplay);
                mEglDisplay = null;
            }
        }

        /**
         * Setup the OpenGL context.
         *
         * @param configSpec - the OpenGL configuration requested by the renderer.
         */
        public void start(int[] configSpec)
        {
            /**
             * Get an EGL instance
             */
            mEgl = (EGL10) EGLContext.getEGL();

            /**
             * Get to the default display.
             */
            mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

            /**
             * We can now initialize EGL for that display
             */
            int[] version = new int[2];
            mEgl.eglInitialize(mEglDisplay, version);

            /**
             * Specify a configuration for our opengl session
             * and grab the first configuration that matches it
             */
            EGLConfig[] configs = new EGLConfig[1];
            int[] num_config = new int[1];
            // Only the first configuration matching configSpec is taken.
            mEgl.eglChooseConfig(mEglDisplay, configSpec, configs, 1, num_config);
            mEglConfig = configs[0];

            /**
             * Create an OpenGL ES context.
             */
            mEglContext = mEgl.eglCreateContext(mEglDisplay, mEglConfig, EGL10.EGL_NO_CONTEXT, null);
            // No window surface exists for a freshly started display, so the next createSurface
            // must not try to destroy an old one.
            mEglSurface = null;


        }

    }
}
