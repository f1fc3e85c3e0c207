package com.garlevel.abdulwadood.hanif;

/** How AudioService plays; intents carry its ordinal as extra.PLAYER_TYPE (0 = STREAM). */
public enum PlayerType {
    STREAM
}
