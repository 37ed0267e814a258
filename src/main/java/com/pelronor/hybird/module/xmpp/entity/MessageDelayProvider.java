/*
 * Supplies the date conversion for Smack's delay information parsing: the stamp text goes to
 * DateUtil.strToDate, whose ParseException propagates.
 */
package com.pelronor.hybird.module.xmpp.entity;

import com.pelronor.hybird.module.xmpp.DateUtil;

import java.text.ParseException;
import java.util.Date;

import org.jivesoftware.smackx.delay.provider.AbstractDelayInformationProvider;

public class MessageDelayProvider extends AbstractDelayInformationProvider {

    @Override
    protected Date parseDate(String stamp) throws ParseException {
        return DateUtil.strToDate(stamp);
    }
}
