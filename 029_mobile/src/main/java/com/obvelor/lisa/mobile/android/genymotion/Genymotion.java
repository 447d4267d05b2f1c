package com.obvelor.lisa.mobile.android.genymotion;

import com.obvelor.lisa.annotations.NonNls;

/**
 * 
 * The API for Genymotion.
 * 
 */
public interface Genymotion {
    
    @NonNls
    String CMD_PLAYER_WIN = "player.exe";
    
    @NonNls
    String CMD_PLAYER = "player";
    
    @NonNls
    String CMD_VBOXHEADLESS_WIN = "VBoxHeadless.exe";
    
    @NonNls
    String CMD_VBOXHEADLESS = "VBoxHeadless";
    
    /**
     * Used on Windows when no property overrides it; the environment variable is expanded before
     * use.
     */
    @NonNls
    String CMD_VBOXMANAGE_WIN = "%ProgramFiles%\\Oracle\\VirtualBox\\VBoxManage.exe";
    
    @NonNls
    String CMD_VBOXMANAGE = "VBoxManage";
    
    /**
     * Property consulted second, only when KEY_VBOXMANAGE_CMD gives an empty value.
     */
    @NonNls
    String KEY_LISA_MOBILE_VBOXMANAGE = "lisa.mobile.vboxmanage";
    
    /**
     * Property consulted first when locating VBoxManage.
     */
    @NonNls
    String KEY_VBOXMANAGE_CMD = "VBOXMANAGE_CMD";
    
    /**
     * 
     * Returns the location of <code>VBoxManage</code>.
     * 
     * @return the location of <code>VBoxManage</code>.
     */
    String getVBoxManageCmd();
    
    /**
     * 
     * Indicates if <code>VBoxManage</code> can be run.
     * 
     * @return if <code>VBoxManage</code> can be run.
     */
    boolean isAvailable();
    
    /**
     * 
     * Kills all <code>player</code> and <code>VBoxHeadless</code> processes.
     * 
     */
    void killPlayers();
    
}
