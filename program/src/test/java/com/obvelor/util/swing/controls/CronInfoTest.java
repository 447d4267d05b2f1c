package com.obvelor.util.swing.controls;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.quartz.CronExpression;

class CronInfoTest {

    /** Days typed "1 10 20", as the editor asks, give one day-of-month field. */
    @Test
    void monthlyDaysGiveAValidSchedule() {
        CronInfo info = new CronInfo();
        info.setFrequency(CronInfo.FREQUENCY_MONTHLY);
        info.setMonthdays("1 10 20");
        String cron = info.toCron();
        assertTrue(cron.contains(" 1,10,20 * ?") && CronExpression.isValidExpression(cron), cron);
    }
}
