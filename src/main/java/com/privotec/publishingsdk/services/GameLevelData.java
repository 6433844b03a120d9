/*
 * Gives the file path for a level file's name.
 */
package com.privotec.publishingsdk.services;

public interface GameLevelData {
    public String getFilePath(String fileName);
}
