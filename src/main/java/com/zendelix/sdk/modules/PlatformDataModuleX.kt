package com.zendelix.sdk.modules

/** The platform data module as [com.zendelix.sdk.OAX] hands it out. */
public interface PlatformDataModuleX : PlatformDataModule
