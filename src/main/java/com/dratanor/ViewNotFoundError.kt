/*
 * Camera error reporting that no view matched the given ID.
 */
package com.dratanor

class ViewNotFoundError(viewId: Int) : CameraError("system", "view-not-found", "The given view (ID $viewId) was not found in the view manager.")
