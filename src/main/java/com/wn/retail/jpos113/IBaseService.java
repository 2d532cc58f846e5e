/*
 * Gives the service and its logging wrapper a single type to code against. ALoggedBaseService<T
 * extends IBaseService> can wrap any implementation, so a method added here must also be added to
 * WNCommonDevice and to the wrapper. Each member throws JposException so that failures keep their
 * JavaPOS codes.
 */
package com.wn.retail.jpos113;

import jpos.JposException;
import jpos.loader.JposServiceInstance;
import jpos.services.BaseService;

/**
 * The service methods common to all device classes: BaseService, JposServiceInstance, power
 * reporting, statistics and firmware. WNCommonDevice implements them, ALoggedBaseService logs them.
 */
public interface IBaseService extends BaseService, JposServiceInstance {

    int getCapPowerReporting() throws JposException;

    int getPowerNotify() throws JposException;

    void setPowerNotify(int powerNotify) throws JposException;

    int getPowerState() throws JposException;

    boolean getCapStatisticsReporting() throws JposException;

    boolean getCapUpdateStatistics() throws JposException;

    void resetStatistics(String statisticsBuffer) throws JposException;

    void retrieveStatistics(String[] statisticsBuffer) throws JposException;

    void updateStatistics(String statisticsBuffer) throws JposException;

    boolean getCapCompareFirmwareVersion() throws JposException;

    boolean getCapUpdateFirmware() throws JposException;

    /**
     * result is an output parameter that the implementation fills, not one it reads.
     */
    void compareFirmwareVersion(String firmwareFileName, int[] result) throws JposException;

    void updateFirmware(String firmwareFileName) throws JposException;
}
