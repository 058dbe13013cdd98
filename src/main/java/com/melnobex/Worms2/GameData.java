package com.melnobex.Worms2;

// The shared game state (Game) under the name that some files read it by.
public class GameData extends Game {
}
