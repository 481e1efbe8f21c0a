/*
 * Registers the tConnect pieces with Dagger: the client list view model goes into the ViewModel
 * map, and the browser view model's Factory goes into the SavedStateViewModelFactory map, each
 * keyed by its class. TConnectRepositoryImpl is bound as TConnectRepository.
 */
package de.rendavia.mticket.fragment.login.connect

import androidx.lifecycle.ViewModel
import dagger.Binds
import dagger.Module
import dagger.multibindings.IntoMap
import de.rendavia.mticket.di.core.ViewModelKey
import de.rendavia.mticket.fragment.tconnect.TConnectClientListViewModel
import de.rendavia.mticket.fragment.web.tconnect.TConnectBrowserViewModel
import de.rendavia.mticket.viewmodels.SavedStateViewModelFactory

@Module
interface TConnectModule {

    @Binds
    @IntoMap
    @ViewModelKey(TConnectClientListViewModel::class)
    fun provideTConnectViewModel(viewModel: TConnectClientListViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(TConnectBrowserViewModel::class)
    fun provideViewModel(
        viewModel: TConnectBrowserViewModel.Factory
    ): SavedStateViewModelFactory<*>

    @Binds
    fun tConnectRepository(
        tConnectRepository: TConnectRepositoryImpl
    ): TConnectRepository
}
