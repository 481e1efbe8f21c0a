package de.rendavia.mticket.dialog;

import dagger.MembersInjector;

import de.rendavia.mobileservice.customer.email.EmailRequestHandler;
import de.rendavia.mticket.sharedprefs.SharedPrefsWrapper;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineScope;

public final class ResubmitMailAction_MembersInjector implements MembersInjector<ResubmitMailAction> {
  private final Provider<SharedPrefsWrapper> sharedPrefsProvider;

  private final Provider<EmailRequestHandler> requestHandlerProvider;

  private final Provider<CoroutineScope> scopeProvider;

  public ResubmitMailAction_MembersInjector(Provider<SharedPrefsWrapper> sharedPrefsProvider, Provider<EmailRequestHandler> requestHandlerProvider, Provider<CoroutineScope> scopeProvider) {
    this.sharedPrefsProvider = sharedPrefsProvider;
    this.requestHandlerProvider = requestHandlerProvider;
    this.scopeProvider = scopeProvider;
  }

  public static MembersInjector<ResubmitMailAction> create(Provider<SharedPrefsWrapper> sharedPrefsProvider, Provider<EmailRequestHandler> requestHandlerProvider, Provider<CoroutineScope> scopeProvider) {
    return new ResubmitMailAction_MembersInjector(sharedPrefsProvider, requestHandlerProvider, scopeProvider);
  }

  @Override
  public void injectMembers(ResubmitMailAction instance) {
    injectSharedPrefs(instance, sharedPrefsProvider.get());
    injectRequestHandler(instance, requestHandlerProvider.get());
    injectScope(instance, scopeProvider.get());
  }

  public static void injectSharedPrefs(ResubmitMailAction instance, SharedPrefsWrapper sharedPrefs) {
    instance.sharedPrefs = sharedPrefs;
  }

  public static void injectRequestHandler(ResubmitMailAction instance, EmailRequestHandler requestHandler) {
    instance.requestHandler = requestHandler;
  }

  public static void injectScope(ResubmitMailAction instance, CoroutineScope scope) {
    instance.scope = scope;
  }
}
