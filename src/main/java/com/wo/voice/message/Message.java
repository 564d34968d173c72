package com.wo.voice.message;

/**
 * Base of every message on the signalling channel, requests and responses alike.
 */
public abstract class Message {
}
