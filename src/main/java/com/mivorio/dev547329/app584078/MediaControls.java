package com.mivorio.dev547329.app584078;

/**
 * Controls of the track AudioService has loaded (its field adManager).
 */
interface MediaControls {

    enum Capability { SEEK_TO }

    boolean supports(Capability capability);

    void seekTo(int position);
}
