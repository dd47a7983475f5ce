/*
 * An enum with a single value; STREAM is the only player type.
 */
package com.caltatix.karolgsininternet;

/**
 * How remote tracks are played: streamed.
 */
public enum PlayerType
{
    STREAM
}
