package com.wellato.dpr1;

/**
 * Class name : Message
 * Description : Download status passed from the downloaders to the DownloadUpdater
 */
public class Message {
    private int progress;
    private String message;

    public Message(int progress) {
        this.progress = progress;
    }

    public Message(String message) {
        this.message = message;
    }

    public Message(int progress, String message) {
        this.progress = progress;
        this.message = message;
    }

    public int getProgress() {
        return progress;
    }

    public String getMessage() {
        return message;
    }
}
