/*
 * Routes client requests to the server over the currently logged-in connection, and turns server
 * failures into messages or event exceptions instead of thrown errors. A listener registered by
 * install sets the connection on login and clears it on logoff; every server call first checks it
 * and reports "no connection" when it is null. createTransaction wraps the server's transaction in
 * a TransactionImpl that carries the caller's messenger, and attaches a TransactionHandler that
 * forwards start, access-check, middle-event, commit, rollback and cancel events to the
 * connection. A wrapper restored by loadDesktop refuses every event until checkTransaction has
 * been accepted by the server.
 */
package so.kernel.client;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.TooManyListenersException;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.i18n.IntlObj;
import so.kernel.Util;
import so.kernel.core.AbstractOperation;
import so.kernel.core.Binder;
import so.kernel.core.BinderShortcut;
import so.kernel.core.ConnectionToServer;
import so.kernel.core.DataSet;
import so.kernel.core.Document;
import so.kernel.core.KernelEvent;
import so.kernel.core.LinkedFieldKeyInfo;
import so.kernel.core.Transaction;
import so.kernel.core.TransactionEvent;
import so.kernel.core.TransactionListener;
import so.kernel.core.events.ClientTransactionErrorEvent;
import so.kernel.core.events.ServerEvent;
import so.kernel.core.events.special.ClientTransactionEvent;
import so.kernel.core.events.special.ClientTransactionListener;
import so.kernel.core.events.special.ConnectionToServerListener;
import so.kernel.core.exceptions.ServerTemporaryOutException;
import so.kernel.core.exceptions.ShutdownException;
import so.kernel.core.notary.Signatures;
import so.kernel.core.persistence.DesktopInputStream;
import so.kernel.core.persistence.DesktopOutputStream;
import so.kernel.core.search.SearchCriteria;
import so.util.WeakCollection;

/**
 * This class contains only static methods. Transactions created here are wrapped by a {@link Transaction} that keeps
 * the client side error messenger and routes the transaction events to the server connection.
 */
public final class ClientTransactionManager {

    /**
     * transactionClosed checks each entry of this collection for null before calling it, so a null
     * entry is skipped rather than called.
     */
    private static final WeakCollection<ClientTransactionListener> listeners =
            new WeakCollection<ClientTransactionListener>();
    /**
     * One shared listener instance, so that uninstall removes exactly the object that install
     * registered.
     */
    private static ConnectionToServerHandler handler = new ConnectionToServerHandler();
    /**
     * Set only by the handler's login callback and cleared by its logoff callback; null means no
     * logged-in server, and each public server call and each TransactionHandler callback tests it
     * before doing anything.
     */
    private static ConnectionToServerImpl connection;

    /**
     * Must run before the connection logs in, otherwise the login callback is never seen,
     * connection stays null and every call here reports that there is no connection.
     */
    static void install() {
        ConnectionToServerImpl.addConnectionToServerListener(handler);
    }

    static void uninstall() {
        ConnectionToServerImpl.removeConnectionToServerListener(handler);
    }

    /**
     * Per-thread fallback messenger; only commitTransaction reads it, and only when the
     * transaction wrapper carries no messenger of its own.
     */
    private static ThreadLocal<ErrorMessenger> tmsgr = new ThreadLocal<ErrorMessenger>();

    /**
     * Pair each call with cleanParentMessengerInThreadScope, since the value otherwise stays on
     * this thread and is picked up by any later commit that runs on it.
     */
    static synchronized void setParentMessengerInThreadScope(ErrorMessenger msgr) {
        tmsgr.set(msgr);
    }

    static synchronized void cleanParentMessengerInThreadScope() {
        tmsgr.set(null);
    }

    static synchronized ErrorMessenger getParentMessengerInThreadScope() {
        return tmsgr.get();
    }

    /**
     * Adds a new listener to the listeners list and allows to listen for any client transaction event in the Client JVM.
     * 
     * @param listener the listener to add.
     */
    public static void addClientTransactionListener(ClientTransactionListener listener) {
        listeners.add(listener);
    }

    /**
     * This method an event-trigger. It notifies all registered listeners that the transaction has been canceled.
     * 
     * @param transaction the canceled transaction.
     */
    public static void transactionClosed(Transaction transaction) {
        // Builds one event and hands the same object to every listener through
        // transactionCanceled; there is no separate "closed" callback.
        ClientTransactionEvent event = new ClientTransactionEvent(transaction);
        for (ClientTransactionListener ctl : listeners) {
            if (ctl != null) ctl.transactionCanceled(event);
        }
    }

    /**
     * This method an event-trigger. It notifies all registered listeners that the transaction has been canceled.
     * 
     * @param id the canceled transaction's ID.
     */
    public static void transactionClosed(int id) {
        // Same as the overload above, but the event carries only the transaction ID, for callers
        // that no longer hold the transaction object.
        ClientTransactionEvent event = new ClientTransactionEvent(id);
        for (ClientTransactionListener ctl : listeners) {
            if (ctl != null) ctl.transactionCanceled(event);
        }
    }

    /**
     * It tries to perform linked find, i.e. it executes
     * {@link ConnectionToServerImpl#performAttachedFinder(Object, LinkedFieldKeyInfo, SearchCriteria)} method and
     * handles {@link RemoteException}'s and {@link ServerTemporaryOutException}'s.
     * 
     * @param binderType the <code>Binder</code>'s class (both the class and its descendants can be applied).
     * @param keyInfo the LinkedField annotation info.
     * @param criteria optional criteria to add search list.
     * @param messenger the messenger to inform about the client task status.
     * @return the found result, or <code>null</code> on failure.
     */
    public static Object performAttachedFinder(Object binderType, LinkedFieldKeyInfo keyInfo, SearchCriteria criteria,
            ErrorMessenger messenger) {
        // A fresh messenger per call, linked to the caller's messenger through addParent; with a
        // null messenger it has no parent.
        ErrorMessenger msgr = new ErrorMessengerImpl();
        if (messenger != null) {
            msgr.addParent(messenger);
        }
        // Without a logged-in connection the server is not contacted at all; the message goes to
        // the messenger and the caller gets null.
        if (connection == null) {
            msgr.handleErrorObject("There are no connections to the server now!"); //$NON-NLS-1$
            return null;
        }
        try {
            return connection.performAttachedFinder(binderType, keyInfo, criteria);
        } catch (ServerTemporaryOutException e) {
            // A temporary server outage is only logged, not reported to the messenger, yet the
            // caller gets the same null as for a RemoteException and cannot tell the two apart.
            Logger.getLogger(ClientTransactionManager.class.getName()).log(Level.SEVERE, null, e);
        } catch (RemoteException e) {
            msgr.handleErrorObject(e);
        }
        return null;
    }

    /**
     * It wraps up {@link ConnectionToServerImpl#find(Object, int, SearchCriteria)} and handles
     * {@link RemoteException}'s and {@link ServerTemporaryOutException}'s.
     * 
     * @param binderType the <code>Binder</code>'s class (both the class and its descendants can be applied).
     * @param shortcutId the ID of the corresponded shortcut.
     * @param criteria optional criteria to add to the search list.
     * @param messenger the messenger to inform about the client task status.
     * @return the found result, or <code>null</code> on failure.
     */
    public static Object find(Object binderType, int shortcutId, SearchCriteria criteria, ErrorMessenger messenger) {
        // Same pattern as performAttachedFinder: per-call messenger chained to the caller's,
        // connection check, then the server call with outage logged and remote errors reported.
        ErrorMessenger msgr = new ErrorMessengerImpl();
        if (messenger != null) {
            msgr.addParent(messenger);
        }
        if (connection == null) {
            msgr.handleErrorObject("There are no connection to the server now!"); //$NON-NLS-1$
            return null;
        }
        try {
            return connection.find(binderType, shortcutId, criteria);
        } catch (ServerTemporaryOutException e) {
            Logger.getLogger(ClientTransactionManager.class.getName()).log(Level.SEVERE, null, e);
        } catch (RemoteException e) {
            msgr.handleErrorObject(e);
        }
        return null;
    }

    /**
     * It wraps up {@link ConnectionToServerImpl#createTransaction(Object, int, String, DataSet)} and registers the
     * given messenger on the newly created transaction. Later on, this messenger will be joined to the transaction
     * processing chain.
     * <p>Handles {@link RemoteException}'s and {@link ServerTemporaryOutException}'s.</p>
     * 
     * @param binderType the <code>Binder</code>'s class (both the class and its descendants can be applied).
     * @param shortcutId the ID of the corresponded shortcut.
     * @param operation the name of the operation which should be executed
     * @param keys the data passed to the server.
     * @param messenger the transient messenger to be joined to the operation processing chain.
     * @return the resulting wrapped <code>Transaction</code>, or <code>null</code> on failure.
     */
    public static Transaction createTransaction(Object binderType, int shortcutId, String operation, DataSet keys,
            ErrorMessenger messenger) {
        ErrorMessenger msgr = new ErrorMessengerImpl();
        if (messenger != null) {
            msgr.addParent(messenger);
        }
        if (connection == null) {
            msgr.handleErrorObject("There are no connection to the server now!"); //$NON-NLS-1$
            return null;
        }
        try {
            // The server's own transaction; a null here is treated as a faulty server answer
            // further down.
            Transaction tran = connection.createTransaction(binderType, shortcutId, operation, keys);
            if (tran != null) {
                // The wrapper receives the caller's messenger argument as given (possibly null),
                // not the per-call msgr, and that messenger is later chained into every event
                // handled for this transaction.
                Transaction wrapper = new TransactionImpl(tran, messenger);
                try {
                    // The handler keeps the unwrapped server transaction, because each callback
                    // unwraps the event's transaction and compares it with this stored one before
                    // calling the server.
                    wrapper.addTransactionListener(new TransactionHandler(tran));
                } catch (TooManyListenersException e) {
                    // skip it b/z there are no listeners yet
                    Logger.getLogger(ClientTransactionManager.class.getName()).log(Level.SEVERE, null, e);
                }
                return wrapper;
            }
            // Reached only when the server returned null; the message is reported and the method
            // falls through to return null.
            msgr.handleErrorObject("The server returned incorrect result! Please file a bug at the your admin!"); //$NON-NLS-1$
        } catch (RemoteException e) {
            msgr.handleErrorObject(e);
        } catch (ServerTemporaryOutException e) {
            Logger.getLogger(ClientTransactionManager.class.getName()).log(Level.SEVERE, null, e);
        }
        return null;
    }

    /**
     * A wrapper for the {@link ConnectionToServerImpl#checkTransaction(Transaction)} method. On success the
     * transaction is marked as ready.
     * <p>Handles {@link RemoteException}'s and {@link ServerTemporaryOutException}'s.</p>
     * 
     * @param transaction the transaction to validate
     * @param messenger the messenger to inform about the client task status.
     * @return <code>true</code> if the server accepted the transaction; otherwise returns <code>false</code>.
     */
    public static boolean checkTransaction(Transaction transaction, ErrorMessenger messenger) {
        ErrorMessenger msgr = new ErrorMessengerImpl();
        if (messenger != null) {
            msgr.addParent(messenger);
        }
        if (connection == null) {
            msgr.handleErrorObject("There are no connection to the server now!"); //$NON-NLS-1$
            return false;
        }
        try {
            // The caller must pass the wrapper returned by createTransaction, since the cast on
            // the next line depends on it.
            Util._assert(transaction instanceof TransactionImpl);
            TransactionImpl tran = (TransactionImpl) transaction;
            Transaction t = tran.getOriginal();
            // The server is asked about the unwrapped transaction; a rejection returns false
            // without a message and leaves the ready flag as it was.
            if (!connection.checkTransaction(t)) {
                return false;
            }
            // Setting ready is what lets the TransactionHandler process events again for a wrapper
            // that loadDesktop marked as not ready.
            tran.ready = true;
        } catch (ServerTemporaryOutException e) {
            Logger.getLogger(ClientTransactionManager.class.getName()).log(Level.SEVERE, null, e);
            return false;
        } catch (RemoteException e) {
            msgr.handleErrorObject(e);
            return false;
        }
        return true;
    }

    /**
     * Localization which is based on the {@link IntlObj#createMessage(String, String)} method.
     * 
     * @param property a key.
     * @return a localized string which is corresponds to the key.
     */
    public static String lng(String property) {
        // Looks the key up in the "Desktop" message group through IntlObj.
        return IntlObj.createMessage("Desktop", property);
    }

    /**
     * Only login and logoff change state, so a connection that is connected but not yet logged in
     * is never used by this class.
     */
    private static class ConnectionToServerHandler implements ConnectionToServerListener {

        /*
         * (non-Javadoc)
         * @see so.kernel.core.events.special.ConnectionToServerListener#connect(so.kernel.core.ConnectionToServer)
         */
        @Override
        public void connect(ConnectionToServer conn) {
            // do nothing here;
        }

        /*
         * (non-Javadoc)
         * @see so.kernel.core.events.special.ConnectionToServerListener#disconnect(so.kernel.core.ConnectionToServer)
         */
        @Override
        public void disconnect(ConnectionToServer conn) {
            // do nothing here;
        }

        /*
         * (non-Javadoc)
         * @see so.kernel.core.events.special.ConnectionToServerListener#login(so.kernel.core.ConnectionToServer)
         */
        @Override
        public void login(ConnectionToServer conn) {
            // The cast requires the concrete ConnectionToServerImpl; any other ConnectionToServer
            // passed here would throw ClassCastException.
            connection = (ConnectionToServerImpl) conn;
        }

        /*
         * (non-Javadoc)
         * @see so.kernel.core.events.special.ConnectionToServerListener#logoff(so.kernel.core.ConnectionToServer)
         */
        @Override
        public void logoff(ConnectionToServer conn) {
            connection = null;
        }

    }

    /**
     * Forwards the events of one transaction to the server. Every callback follows the same steps:
     * refuse if the wrapper is not ready, unwrap it, build a document-bound messenger chained to
     * the wrapper's messenger, require a connection, check that the event belongs to the stored
     * transaction, call the server and put the result or the exception on the event.
     */
    private static class TransactionHandler implements TransactionListener {

        private Transaction transaction;

        TransactionHandler(Transaction transaction) {
            this.transaction = transaction;
        }

        /**
         * Gives the document a chance to handle the failure first: the messenger shows the error
         * only when no handler on the binder consumed the ClientTransactionErrorEvent.
         */
        private void error(TransactionEvent event, ErrorMessenger msgr, Throwable e) {
            Binder binder = event.getDoc();
            KernelEvent fe = new ClientTransactionErrorEvent(e);
            binder.fire(fe);
            if (!fe.isConsumed()) {
                msgr.handleErrorObject(e);
            }
        }

        /**
         * Same as the Throwable variant, for a plain message text.
         */
        private void error(TransactionEvent event, ErrorMessenger msgr, String message) {
            Binder binder = event.getDoc();
            KernelEvent fe = new ClientTransactionErrorEvent(message);
            binder.fire(fe);
            if (!fe.isConsumed()) {
                msgr.handleErrorObject(message);
            }
        }

        /*
         * (non-Javadoc)
         * @see so.kernel.core.TransactionListener#startTransaction(so.kernel.core.TransactionEvent)
         */
        @Override
        public void startTransaction(TransactionEvent event) {
            Transaction tran = event.getTransaction();
            ErrorMessenger messenger = null;
            if (tran instanceof TransactionImpl) {
                TransactionImpl impl = (TransactionImpl) tran;
                // A wrapper restored by loadDesktop and not yet revalidated is refused here with
                // an exception on the event, and the server is not contacted.
                if (!impl.ready) {
                    event.setException(new Exception("The transaction has been canceled.")); //$NON-NLS-1$
                    return;
                }
                messenger = impl.getMessenger();
                tran = impl.getOriginal();
            }
            // Bound to the event's document so reported errors are tied to that binder, with the
            // wrapper's messenger (if any) as parent.
            ErrorMessenger msgr = new ErrorMessengerImpl(event.getDoc());
            if (messenger != null) {
                msgr.addParent(messenger);
            }
            // Both signals are given: the exception on the event for the caller, and a reported
            // message for the user.
            if (connection == null) {
                event.setException(new NullPointerException("The client has been diconnected.")); //$NON-NLS-1$
                error(event, msgr, "There are no connection to the server now!"); //$NON-NLS-1$
                return;
            }
            try {
                // An event from another transaction throws here and lands in the Throwable handler
                // below, so it is set on the event and reported like any other failure.
                if (!tran.equals(transaction)) {
                    throw new IllegalStateException(" Transactions are different. "); //$NON-NLS-1$
                }
                DataSet keys = event.getParam();
                DataSet ds = connection.startTransaction(transaction, keys);
                event.setResult(ds);
            } catch (ServerTemporaryOutException e) {
                Logger.getLogger(TransactionHandler.class.getName()).log(Level.SEVERE, null, e);
                event.setException(e);
            } catch (Throwable e) {
                event.setException(e);
                error(event, msgr, e);
            }
        }

        /*
         * (non-Javadoc)
         * @see so.kernel.core.TransactionListener#checkAccessRightGCF(so.kernel.core.TransactionEvent)
         */
        @Override
        public void checkAccessRightGCF(TransactionEvent event) {
            Transaction tran = event.getTransaction();
            ErrorMessenger messenger = null;
            if (tran instanceof TransactionImpl) {
                TransactionImpl impl = (TransactionImpl) tran;
                if (!impl.ready) {
                    event.setException(new Exception("The transaction has been canceled.")); //$NON-NLS-1$
                    return;
                }
                messenger = impl.getMessenger();
                tran = impl.getOriginal();
            }
            ErrorMessenger msgr = new ErrorMessengerImpl(event.getDoc());
            if (messenger != null) {
                msgr.addParent(messenger);
            }
            if (connection == null) {
                event.setException(new NullPointerException("The client has been diconnected.")); //$NON-NLS-1$
                error(event, msgr, "There are no connection to the server now!"); //$NON-NLS-1$
                return;
            }
            try {
                if (!tran.equals(transaction)) {
                    throw new IllegalStateException(" Transactions are different. "); //$NON-NLS-1$
                }
                DataSet keys = event.getParam();
                // The event parameter must hold an int[] of operation IDs; any other content fails
                // this cast and is reported through the Throwable handler.
                int[] opIds = (int[]) keys.getContent();
                boolean[] accesses = connection.checkAccessRightGCF(transaction, opIds);
                DataSet ds = new DataSet();
                // The server's boolean array is wrapped in a new DataSet because the event result
                // must be a DataSet.
                ds.tryToSetContent(accesses);
                event.setResult(ds);
            } catch (ServerTemporaryOutException e) {
                Logger.getLogger(TransactionHandler.class.getName()).log(Level.SEVERE, null, e);
                event.setException(e);
            } catch (Throwable e) {
                event.setException(e);
                error(event, msgr, e);
            }
        }

        /*
         * (non-Javadoc)
         * @see so.kernel.core.TransactionListener#runMiddleEvent(so.kernel.core.TransactionEvent)
         */
        @Override
        public void runMiddleEvent(TransactionEvent event) {
            Transaction tran = event.getTransaction();
            ErrorMessenger messenger = null;
            if (tran instanceof TransactionImpl) {
                TransactionImpl impl = (TransactionImpl) tran;
                if (!impl.ready) {
                    event.setException(new Exception("The transaction has been canceled.")); //$NON-NLS-1$
                    return;
                }
                messenger = impl.getMessenger();
                tran = impl.getOriginal();
            }
            // Fallback when the wrapper has no messenger or the event's transaction is not a
            // wrapper: the document's shortcut may name a visual binder class that provides a
            // no-argument getErrorMessenger. Any reflection failure is only logged and leaves
            // messenger null, so only the document-bound messenger is then used.
            if (messenger == null) {
                Binder doc = event.getDoc();
                if (doc != null) {
                    BinderShortcut shc = doc.getParentShortcut();
                    if (shc != null) {
                        Class<?> vbclazz = shc.getVisualBinderClass();
                        if (vbclazz != null) {
                            try {
                                Method m = vbclazz.getMethod("getErrorMessenger");
                                // Invoked with a null receiver, so only a static getErrorMessenger
                                // can supply a messenger this way.
                                Object res = m.invoke(null);
                                if (res instanceof ErrorMessenger) {
                                    messenger = (ErrorMessenger) res;
                                }
                            } catch (IllegalAccessException ex) {
                                Logger.getLogger(TransactionHandler.class.getName()).log(Level.SEVERE, null, ex);
                            } catch (IllegalArgumentException ex) {
                                Logger.getLogger(TransactionHandler.class.getName()).log(Level.SEVERE, null, ex);
                            } catch (InvocationTargetException ex) {
                                // Logs the exception thrown inside getErrorMessenger rather than
                                // the reflective wrapper around it.
                                Logger.getLogger(TransactionHandler.class.getName()).log(Level.SEVERE, null,
                                        ex.getTargetException());
                            } catch (NoSuchMethodException ex) {
                                Logger.getLogger(TransactionHandler.class.getName()).log(Level.SEVERE, null, ex);
                            } catch (SecurityException ex) {
                                Logger.getLogger(TransactionHandler.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }
                    }
                }
            }
            ErrorMessenger msgr = new ErrorMessengerImpl(event.getDoc());
            if (messenger != null) {
                msgr.addParent(messenger);
            }
            if (connection == null) {
                event.setException(new NullPointerException("The client has been diconnected.")); //$NON-NLS-1$
                error(event, msgr, "There are no connection to the server now!"); //$NON-NLS-1$
                return;
            }
            try {
                if (!tran.equals(transaction)) {
                    throw new IllegalStateException(" Transactions are different. "); //$NON-NLS-1$
                }

                ServerEvent se = event.getEvent();
                int opId = se.getID();

                AbstractOperation ao = transaction.getOperation();
                // Only event IDs that the transaction's operation declares as middle events reach
                // the server; any other ID is rejected on the event, reported with the ID
                // appended, and the server is not called.
                if (!ao.isMiddleEvent(opId)) {
                    event.setException(new IllegalArgumentException(
                            "Security manager detected and blocking an outcast event!")); //$NON-NLS-1$
                    error(event, msgr, "Security manager detected and blocking an outcast event! " + opId);
                    return;
                }

                // The server answers with a new ServerEvent, which replaces the original event as
                // the result.
                se = connection.applyMiddleEvent(transaction, se);
                event.setResultEvent(se);
            } catch (ServerTemporaryOutException e) {
                Logger.getLogger(TransactionHandler.class.getName()).log(Level.SEVERE, null, e);
                event.setException(e);
            } catch (RemoteException e) {
                // Unlike the other callbacks, a RemoteException here is only logged and set on the
                // event, not shown to the user through error().
                Logger.getLogger(TransactionHandler.class.getName()).log(Level.SEVERE, null, e);
                event.setException(e);
            } catch (Throwable e) {
                event.setException(e);
                error(event, msgr, e);
            }
        }

        /*
         * (non-Javadoc)
         * @see so.kernel.core.TransactionListener#commitTransaction(so.kernel.core.TransactionEvent)
         */
        @Override
        public void commitTransaction(TransactionEvent event) {
            Transaction tran = event.getTransaction();
            ErrorMessenger messenger = null;
            if (tran instanceof TransactionImpl) {
                TransactionImpl impl = (TransactionImpl) tran;
                if (!impl.ready) {
                    event.setException(new Exception("The transaction has been canceled.")); //$NON-NLS-1$
                    return;
                }
                messenger = impl.getMessenger();
                tran = impl.getOriginal();
            }
            if (messenger == null) {
                // Only commit falls back to the messenger set for the current thread by
                // setParentMessengerInThreadScope.
                messenger = getParentMessengerInThreadScope();
            }
            ErrorMessenger msgr = new ErrorMessengerImpl(event.getDoc());
            if (messenger != null) {
                msgr.addParent(messenger);
            }
            if (connection == null) {
                event.setException(new NullPointerException("The client has been diconnected.")); //$NON-NLS-1$
                error(event, msgr, "There are no connection to the server now!"); //$NON-NLS-1$
                return;
            }
            try {
                if (!tran.equals(transaction)) {
                    throw new IllegalStateException(" Transactions are different. "); //$NON-NLS-1$
                }
                DataSet data = event.getParam();
                String opName = event.getOperationName();
                Signatures signatures;
                // Signatures come from the document when the binder is a Document; otherwise an
                // empty Signatures object is sent so the server call always gets one.
                if (event.getDoc() instanceof Document) {
                    signatures = ((Document) event.getDoc()).getSignatures();
                } else {
                    signatures = new Signatures();
                }
                ServerEvent se = connection.commitTransaction(transaction, data, opName, signatures,
                        event.getUaWildcard());
                event.setResultEvent(se);
            } catch (ServerTemporaryOutException e) {
                Logger.getLogger(TransactionHandler.class.getName()).log(Level.SEVERE, null, e);
                event.setException(e);
            } catch (Throwable e) {
                event.setException(e);
                error(event, msgr, e);
            }
        }

        /*
         * (non-Javadoc)
         * @see so.kernel.core.TransactionListener#rollbackTransaction(so.kernel.core.TransactionEvent)
         */
        @Override
        public void rollbackTransaction(TransactionEvent event) {
            Transaction tran = event.getTransaction();
            ErrorMessenger messenger = null;
            if (tran instanceof TransactionImpl) {
                TransactionImpl impl = (TransactionImpl) tran;
                if (!impl.ready) {
                    event.setException(new Exception("The transaction has been canceled.")); //$NON-NLS-1$
                    return;
                }
                messenger = impl.getMessenger();
                tran = impl.getOriginal();
            }
            ErrorMessenger msgr = new ErrorMessengerImpl(event.getDoc());
            if (messenger != null) {
                msgr.addParent(messenger);
            }
            if (connection == null) {
                event.setException(new NullPointerException("The client has been diconnected.")); //$NON-NLS-1$
                error(event, msgr, "There are no connection to the server now!"); //$NON-NLS-1$
                return;
            }
            try {
                if (!tran.equals(transaction)) {
                    throw new IllegalStateException(" Transactions are different. "); //$NON-NLS-1$
                }
                DataSet data = event.getParam();
                ServerEvent se = connection.rollbackTransaction(transaction, data);
                event.setResultEvent(se);
            } catch (ServerTemporaryOutException e) {
                Logger.getLogger(TransactionHandler.class.getName()).log(Level.SEVERE, null, e);
                event.setException(e);
            } catch (Throwable e) {
                // A shutdown, whether thrown directly or as the cause, is logged at WARNING and
                // other failures at SEVERE; in both cases the exception is still set on the event
                // and reported.
                if (e instanceof ShutdownException || e.getCause() instanceof ShutdownException) {
                    Logger.getLogger(TransactionHandler.class.getName()).log(Level.WARNING,
                            "The SOClass Server is shutting down. Cannot rollback the transaction.");
                } else {
                    Logger.getLogger(TransactionHandler.class.getName()).log(Level.SEVERE, null, e);
                }
                event.setException(e);
                error(event, msgr, e);
            }

        }

        /*
         * (non-Javadoc)
         * @see so.kernel.core.TransactionListener#cancelTransaction(so.kernel.core.TransactionEvent)
         */
        @Override
        public void cancelTransaction(TransactionEvent event) {
            Transaction tran = event.getTransaction();
            ErrorMessenger messenger = null;
            if (tran instanceof TransactionImpl) {
                TransactionImpl impl = (TransactionImpl) tran;
                if (!impl.ready) {
                    event.setException(new Exception("The transaction has been canceled.")); //$NON-NLS-1$
                    return;
                }
                messenger = impl.getMessenger();
                tran = impl.getOriginal();
            }
            ErrorMessenger msgr = new ErrorMessengerImpl(event.getDoc());
            if (messenger != null) {
                msgr.addParent(messenger);
            }
            if (connection == null) {
                event.setException(new NullPointerException("The client has been diconnected.")); //$NON-NLS-1$
                error(event, msgr, "There are no connection to the server now!"); //$NON-NLS-1$
                return;
            }
            try {
                if (!tran.equals(transaction)) {
                    throw new IllegalStateException(" Transactions are different. "); //$NON-NLS-1$
                }
                // The server's cancel returns nothing, so on success the event gets no result and
                // no exception.
                connection.cancelTransaction(transaction);
            } catch (ServerTemporaryOutException e) {
                Logger.getLogger(TransactionHandler.class.getName()).log(Level.SEVERE, null, e);
                event.setException(e);
            } catch (Throwable e) {
                event.setException(e);
                error(event, msgr, e);
            }
        }

    }

    /**
     * Server error messenger tied to the shared DesktopMain instance; the binder constructor also
     * attaches the document that errors are reported for.
     */
    private static class ErrorMessengerImpl extends ServerErrorMessenger {
        ErrorMessengerImpl() {
            super(DesktopMain.sharedInstance());
        }

        ErrorMessengerImpl(Binder binder) {
            super(DesktopMain.sharedInstance());
            setBinder(binder);
        }
    }

    /**
     * Client-side wrapper that copies the server transaction's identity into itself, keeps the
     * original for server calls, and adds the messenger and a ready flag that the handler checks.
     * saveDesktop and loadDesktop persist only the base state and the original, so a restored
     * wrapper has no messenger and starts not ready.
     */
    private static class TransactionImpl extends Transaction {

        private static final long serialVersionUID = 6902742840163330538L;
        private transient ErrorMessenger messenger;
        private Transaction original;

        private transient boolean ready = true;

        /**
         * Leaves original null until loadDesktop reads it back.
         */
        public TransactionImpl() {
            super();
        }

        TransactionImpl(Transaction original, ErrorMessenger aMessenger) {
            // Copies ID, signs, operation, binder name, document info and shortcut ID, so the
            // wrapper reports the same identity as the server's transaction.
            super(original.getId(), original.getMiddleSign(), original.getSign(), original.getOperation(),
                    original.getBinderName(), original.getDocInfo(), original.getShortcutId());
            messenger = aMessenger;
            this.original = original;
        }

        Transaction getOriginal() {
            return original;
        }

        ErrorMessenger getMessenger() {
            return messenger;
        }

        @Override
        public void saveDesktop(DesktopOutputStream sos) throws IOException {
            super.saveDesktop(sos);
            // Written after the base state; loadDesktop reads it back in the same order, so the
            // two must change together.
            sos.writeObject(original);
        }

        @Override
        public void loadDesktop(DesktopInputStream sis) throws IOException, ClassNotFoundException {
            super.loadDesktop(sis);
            original = (Transaction) sis.readObject();
            // A restored transaction is blocked for all events until checkTransaction has been
            // accepted by the server again.
            ready = false;
            try {
                // Listeners are not part of the saved state, so a new handler bound to the
                // restored original is attached here.
                addTransactionListener(new TransactionHandler(original));
            } catch (TooManyListenersException e) {
                Logger.getLogger(TransactionImpl.class.getName()).log(Level.SEVERE, null, e);
            }
        }

    }

    /**
     * Returns the server transaction behind a wrapper; any other transaction is returned
     * unchanged, and null stays null because the instanceof test fails.
     */
    static Transaction getTransaction(Transaction tran) {
        if (tran instanceof TransactionImpl) {
            tran = ((TransactionImpl) tran).getOriginal();
        }
        return tran;
    }

}
