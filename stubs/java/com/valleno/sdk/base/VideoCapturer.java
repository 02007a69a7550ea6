// Stand-in for the conference SDK: the capturer type LocalStream takes (the app's camera and
// screen capturers implement it); no media.
package com.valleno.sdk.base;

public interface VideoCapturer {
}
