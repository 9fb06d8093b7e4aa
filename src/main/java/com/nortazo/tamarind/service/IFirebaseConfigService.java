package com.nortazo.tamarind.service;

import com.nortazo.tamarind.exception.IMaintenanceException;

import java.util.Map;

/**
 * Every config read can throw IMaintenanceException, which callers must handle.
 */
public interface IFirebaseConfigService {

    Map<String, Object> getCommonConfig() throws IMaintenanceException;

    Map<String, Boolean> getFilterCopyrightCondition() throws IMaintenanceException;

    String getMaxAdContentRating() throws IMaintenanceException;
}
