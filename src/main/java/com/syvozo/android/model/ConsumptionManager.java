/*
 * Charges the reader for forward progress through the open book and reports that spending to the
 * server. bookOpened loads the book's stored map of consumed ranges and its spending, starts a
 * session and schedules a report every 180 seconds; it must run before pageFlipped, which reads
 * that map. pageFlipped has canPayForPage price the newly reached range, then commits it after a
 * delay through addPageFlipInfo, which lowers the balance and saves both maps. calculatedInterval
 * and calculatedCharge carry the pending flip from check to commit; bookClosed stops both timers.
 */
package com.syvozo.android.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;

import com.syvozo.android.TbxApplication;
import com.syvozo.android.TbxMessage;
import com.syvozo.android.db.DbAgent;
import com.syvozo.android.net.ApiAgent;
import com.syvozo.android.network.HttpTask;
import com.syvozo.android.utils.Logger;
import com.syvozo.api.ConsumptionRequest;
import com.syvozo.api.ConsumptionResponse;
import com.syvozo.api.ConsumptionUpdate;
import com.syvozo.api.User;
import com.syvozo.common.Consts;
import com.syvozo.common.IntervalMap;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ConsumptionManager {
    private static ConsumptionManager manager;
    private static final String ELSEVIER_PROVIDER_CONSTANT = "els";
    private static final String TAG = "ConsumptionManager";
    /**
     * Price of the whole book; a range costs its share of MAX_CONSUMPTION_VALUE units times this
     * price, so it must be set before pages are flipped.
     */
    public double currentBookPrice;
    Double consumptionCharge, calculatedCharge;
    /**
     * totalConsumption spans all sessions on the book and decides what is still unpaid;
     * currentSession holds only ranges charged since bookOpened and is saved as the session
     * record.
     */
    private IntervalMap totalConsumption;
    private IntervalMap currentSession;
    private long currentSessionStartTime;
    IntervalMap.Interval calculatedInterval;
    private Timer chargeTimer = new Timer();

    enum PageFlipStatus {
        FlipStatusOK,
        FlipStatusLowBalance,
        FlipStatusNoBalance
    }

    private ScheduledExecutorService consumptionUpdateScheduler = Executors.newSingleThreadScheduledExecutor();
    
    public static ConsumptionManager getInstance() {
        if (manager == null) manager = new ConsumptionManager();
        return manager;
    }

    public ConsumptionManager() {
        calculatedCharge = 0.0;
    }

    public ConsumptionManager.PageFlipStatus pageFlipped(double currentPosition, double nextPosition) {
        PageFlipStatus retVal;
        // Cancelling drops the charge still pending from the previous flip, so a page left before
        // charge_start_time_in_millisec passes is never charged. A cancelled Timer cannot schedule
        // again, hence the new one.
        chargeTimer.cancel();
        if (canPayForPage(currentPosition, nextPosition)) {

            chargeTimer = new Timer();
            chargeTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    addPageFlipInfo();
                }
            }, Model.clientSettings.charge_start_time_in_millisec);

            // check balance warning
            if (UserAgent.user.balance_usd < Model.clientSettings.balance_warn_level
                    && !wasUserWarnedLowBalance()) {
                // The stored flag lets LowBalance post once; while it stays set, later flips under
                // the warning level post BalanceOK.
                setWasUserWarnedLowBalance(true);
                TbxApplication.postMessage(TbxMessage.LowBalance, null);
                retVal = PageFlipStatus.FlipStatusLowBalance;
            } else {
                TbxApplication.postMessage(TbxMessage.BalanceOK, null);
                retVal = PageFlipStatus.FlipStatusOK;
            }
        } else {
            retVal = PageFlipStatus.FlipStatusNoBalance;
            TbxApplication.postMessage(TbxMessage.InsufficientBalance, null);
        }
        return retVal;
    }

    private void setWasUserWarnedLowBalance(boolean lowBalanceStricken) {
        SharedPreferences sharedPref = DbAgent.getContext().getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("LOW_BALANCE_WARNING", lowBalanceStricken);
        editor.commit();
    }

    private boolean wasUserWarnedLowBalance() {
        SharedPreferences sharedPref = DbAgent.getContext().getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
        return sharedPref.getBoolean("LOW_BALANCE_WARNING", false);
    }

    /**
     * Starts the book financial consumption session
     *
     * @return true - if book is a totally new book for consumption purposes
     * false - if the book already exists in consumption
     */
    public boolean bookOpened() {
        // reset periodical consumption sender
        try {
            consumptionUpdateScheduler = Executors.newSingleThreadScheduledExecutor();

            // Runs first after 180 seconds and then every 180 seconds. The task catches Throwable
            // because an exception escaping a fixed-rate task would cancel all its later runs.
            consumptionUpdateScheduler.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (TbxApplication.isOnline()) {
                            if (consumptionCharge != null) {
                                getInstance().sendConsumptionReport();
                            } else {
                                Logger.e("TBD", "No Charge");
                            }
                        }
                    }catch (Throwable t){
                        Logger.e("->","error in consumption periodical report timer",t);
                    }
                }
            }, 180, 180, TimeUnit.SECONDS);
        }catch(Throwable t){
            Logger.e("TBD","Failed to schedule periodical consumption sending",t);
        }

        currentSession = new IntervalMap();
        currentSessionStartTime = Calendar.getInstance().getTimeInMillis();
        LocalStorageManager.createConsumptionWithTime(currentSessionStartTime, false);
        // get the consumption on the book, including marks indicating which of the intervals were already paid for
        ContentValues consumption = LocalStorageManager.getCurrentBookConsumption();
        consumptionCharge = consumption.getAsDouble("merged_spending");
        String mapString = consumption.getAsString("merged_map");
        totalConsumption = IntervalMap.fromDbString(mapString);
        return "".equals(mapString);
    }

    public void bookClosed() {
        // shutdown stops further report runs, and cancelling chargeTimer discards any flip not yet
        // committed.
        consumptionUpdateScheduler.shutdown();
        chargeTimer.cancel();
    }

    private boolean canPayForPage(double currentPosition, double nextPosition) {
        boolean retVal = false;
        if (UserAgent.user == null) {
            Logger.e(TAG, "CRITICAL - user is null in canPayForPage - should not happen, returning false");
            return false;
        }

        // figure out if the user scrolled or changed chapter
        int currentPositionInt = (int) (currentPosition * Consts.MAX_CONSUMPTION_VALUE);
        int nextPositionInt = (int) (nextPosition * Consts.MAX_CONSUMPTION_VALUE);
        if (currentPositionInt < nextPositionInt) {
            // we have a +1 page turn
            calculatedInterval = new IntervalMap.Interval(currentPositionInt, nextPositionInt);
            calculatedCharge = calculateChargeForProvider(Model.API.currentlyOpenedBook.provider);
            // The charge may take the balance down to the block level, not below it, so pages that
            // cost nothing (free books, parts already paid for) stay readable at that level.
            if (calculatedCharge <= UserAgent.user.balance_usd - Model.clientSettings.balance_block_level) {
                retVal = true;
            }
        } else {
            // no +1 page turn
            retVal = true;
            // Backward or same-page moves always pass and clear the charge left by an earlier
            // check, so their delayed commit adds nothing.
            calculatedCharge = 0.0;
        }

        return retVal;
    }


    private double calculateChargeForProvider(String provider) {
        double retVal = 0.0;
        // The provider match ignores case.
        if (provider.toLowerCase().equals(ELSEVIER_PROVIDER_CONSTANT)) {
            if (totalConsumption.size() > 6666) {
                // if most of the book is already consumed, doesn't charge (for Elsevier)
                retVal = 0.0;
            } else {
                // calculate parts of book already generating marks
                IntervalMap.OverlapInfo analysis = totalConsumption.analyzeOverlap(calculatedInterval);
                // charge the user for the unintersected part
                retVal = ((double) analysis.unintersected()) * currentBookPrice / Consts.MAX_CONSUMPTION_VALUE;
                // charge 50% more for Elsevier
                retVal *= 1.5;
            }
        } else {
            // Only the part of the new range not already in totalConsumption costs money: 200 new
            // units at a price of 10.0 cost 200 × 10.0 / MAX_CONSUMPTION_VALUE, and for els 1.5
            // times that.
            IntervalMap.OverlapInfo analysis = totalConsumption.analyzeOverlap(calculatedInterval);
            retVal = ((double) (analysis.unintersected())) * currentBookPrice / Consts.MAX_CONSUMPTION_VALUE;
        }
        return retVal;
    }

    /**
     * Runs on the chargeTimer thread once the delay passes. A zero charge, from a backward move,
     * an already-paid range or a free book, changes nothing.
     */
    private void addPageFlipInfo() {
        if (calculatedCharge > 0) {
            consumptionCharge += calculatedCharge;
            UserAgent.user.balance_usd -= calculatedCharge;
            currentSession.merge(calculatedInterval);
            totalConsumption.merge(calculatedInterval);
            long currentTime = Calendar.getInstance().getTimeInMillis();
            // Share of the book paid for so far, in consumption units: spending 3.0 on a book
            // priced 12.0 gives 0.25 × MAX_CONSUMPTION_VALUE. A zero price yields 0 instead of
            // dividing by zero.
            int merged_consumption =
                    currentBookPrice == 0 ? 0 : (int) (consumptionCharge / currentBookPrice * Consts.MAX_CONSUMPTION_VALUE);
            LocalStorageManager.saveConsumptionMap(totalConsumption.toDbString(),
                    currentTime,
                    consumptionCharge,
                    merged_consumption
            );

            // The session record is rewritten with the growing session map and a new end time at
            // each charged flip.
            LocalStorageManager.saveSessionMap(currentSession.toDbString(),currentSessionStartTime, currentTime);
        }
    }

    public void sendConsumptionReport() {
        final long currentTime = Calendar.getInstance().getTimeInMillis();
        // Saving the open session first puts its latest map and end time in storage before the
        // dirty sessions are read.
        LocalStorageManager.saveSessionMap(currentSession.toDbString(),currentSessionStartTime, currentTime);
        List<ContentValues> sessions = LocalStorageManager.getDirtySessions();
        ConsumptionRequest req = new ConsumptionRequest();
        req.sessions = new ArrayList<ConsumptionRequest.ConsumptionSession>();
        String user_key = "";
        Long last_user_id = (long)-1;
        // Consecutive sessions with the same user_id go into one request. When the ID changes, the
        // gathered request is sent and a new one begun, so one user's sessions that arrive apart
        // produce separate requests. The size check keeps the -1 start value from ever being sent.
        for (ContentValues session : sessions) {
            Long user_id = session.getAsLong("user_id");
            if (!user_id.equals(last_user_id) && req.sessions.size() > 0) {
                sendSingleUser(last_user_id, user_key, req);
                // start a fresh request for the next user
                req = new ConsumptionRequest();
                req.sessions = new ArrayList<ConsumptionRequest.ConsumptionSession>();
            }
            // Each request carries the key of its user's last session, because the key is read
            // only after the previous group was sent.
            user_key = session.getAsString("user_key");
            req.sessions.add(new ConsumptionRequest.ConsumptionSession(session));
            last_user_id = user_id;
        }

        // Sends the final group, which the loop never flushes; with no dirty sessions nothing is
        // sent.
        if (req.sessions.size() > 0) {
            sendSingleUser(last_user_id, user_key, req);
        }
    }

    private void sendSingleUser(final Long user_id, String user_key, ConsumptionRequest req) {
        ApiAgent.consume(user_id, user_key, req, new ApiAgent.ApiListener(){

            @Override
            public void onSuccess(HttpTask task, byte[] response, long startTime) {
                super.onSuccess(task, response, startTime);
                ConsumptionResponse cResponse = fromJson(response, ConsumptionResponse.class);
                LocalStorageManager.cleanDirtySessionsForUser(cResponse.user_id);
                // update in memory balance + in storage user data with new balance
                UserAgent.user.balance_usd = cResponse.new_user_balance_usd;
                LocalStorageManager.updateUserData(UserAgent.user, cResponse.user_id);
                // update updates to consumption
                for (ConsumptionUpdate update : cResponse.consumptionUpdates) {
                    LocalStorageManager.updateConsumption(user_id, update);
                }
                // now after flushing data, create new session with new time frame, "consumption unused"
                currentSessionStartTime = Calendar.getInstance().getTimeInMillis();
                LocalStorageManager.createConsumptionWithTime(currentSessionStartTime, false);
            }
        });
    }
}
