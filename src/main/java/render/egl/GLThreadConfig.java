package render.egl;

/**
 * Extra settings for a GLThread and its EglHelper. None are defined, and callers pass null.
 */
class GLThreadConfig
{
}
