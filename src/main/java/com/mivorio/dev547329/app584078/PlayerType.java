package com.mivorio.dev547329.app584078;

/**
 * How the screens' tracks are played: streamed by AudioService.
 */
public enum PlayerType { STREAM }
