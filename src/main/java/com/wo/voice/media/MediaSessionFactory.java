package com.wo.voice.media;

public class MediaSessionFactory {
    /**
     * Versions 2, 3 and 4 are known; any other value gets version 4, the newest this server
     * speaks and the one it announces in its CheckVersion reply.
     */
    public static MediaSession makeMediaSession(int codecProtocolVer) {
    	switch(codecProtocolVer) {
    		case 2:
    			return new MediaSessionProtocolV2();
    		case 3:
    		    return new MediaSessionProtocolV3();
    		case 4:
    		    return new MediaSessionProtocolV4();
			default:
				return new MediaSessionProtocolV4();
    	}
    }	
}
