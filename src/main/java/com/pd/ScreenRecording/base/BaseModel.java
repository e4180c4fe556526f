package com.pd.ScreenRecording.base;

public abstract class BaseModel {
}
